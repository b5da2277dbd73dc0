/*
 * Holds integer codes for component states, including the failure states that the registration and
 * deactivation handlers store. It also holds string names for component status events.
 */
package com.me.edr.core.registration.handler;

public class EDRComponentRegistrationConstant {

    public static final int COMPONENT_YET_TO_ENABLE = 50;
    public static final int COMPONENT_MANAGED = 1;
    public static final int COMPONENT_DEACTIVATED = 2;
    public static final int COMPONENT_UNMANAGED = 3;
    public static final int COMPONENT_INACTIVE = 4;
    /**
     * Values 5 and 6 are the statuses that the registration and deactivation handlers pass when
     * they record a failure.
     */
    public static final int COMPONENT_REGISTRATION_FAILED = 5;
    public static final int COMPONENT_DEACTIVATION_FAILED = 6;
    public static final int COMPONENT_UPDATE_FAILED = 7;
    
    public static final String COMPONENT_ACTIVATED_STR="ComponentActivated";
    public static final String COMPONENT_DEACTIVATED_STR="ComponentDeactivated";
    public static final String COMPONENT_UNINSTALLED_STR="ComponentUninstalled";
    public static final String COMPONENT_YET_TO_REGISTER_STR="ComponentYetToRegister";
    public static final String COMPONENT_UPDATED_STR="ComponentUpdated";
}
