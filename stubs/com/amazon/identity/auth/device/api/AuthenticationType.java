/*
 * Stand-in for the sign-in platform's request authentication kinds.
 */
package com.amazon.identity.auth.device.api;

public enum AuthenticationType {
    OAuth,
    DeviceAuthenticator
}
