package com.amazon.socialplatform;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

/**
 * MAP information provider for the Manage Social app; relies entirely on the base class defaults.
 */
public class ManageSocialMAPInformationProvider extends MAPInformationProvider {
}
