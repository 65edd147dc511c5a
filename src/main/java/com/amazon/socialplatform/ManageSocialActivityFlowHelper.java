/*
 * Wraps an Activity to centralize its navigation: launching another activity with or without
 * keeping the current one, launching one for a result under request code OOBE_REQUEST, going back,
 * and ending with the EXIT_APP result code. Each method acts on the activity passed to the
 * constructor.
 */
package com.amazon.socialplatform;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ManageSocialActivityFlowHelper {


    /**
     * Result code set by exitApp, so the activity that started this one can tell an app exit apart
     * in onActivityResult.
     */
    protected final int EXIT_APP = 6;
    protected final int OOBE_REQUEST = 1;
    private Context mContext;
    private Activity mActivity;
    private AlertDialog alertDialog;


    public ManageSocialActivityFlowHelper(Activity activity){
        mActivity=activity;
        mContext=activity.getApplicationContext();
    }

    public void onBack(View v){
        mActivity.onBackPressed();
    }

    public void forward(Class forwardToActivity){
        forward(forwardToActivity,true);
    }
    public void forward(Class forwardToActivity, boolean addToBackStack){
        Intent intent= new Intent(mActivity,forwardToActivity);
        mActivity.startActivity(intent);
        // With addToBackStack false, the current activity finishes after launching the next one,
        // so Back skips it.
        if(!addToBackStack) mActivity.finish();
    }

    public void forwardForResult(Class forwardToActivity){
        forwardForResult(forwardToActivity, new Bundle());
    }


    public void forwardForResult(Class forwardToActivity, Bundle extras){
        Intent intent= new Intent(mActivity,forwardToActivity).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(extras);
        mActivity.startActivityForResult(intent, OOBE_REQUEST);
    }

    public void exitApp(){
        mActivity.setResult(EXIT_APP);
        mActivity.finish();
    }

}
