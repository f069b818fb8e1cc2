package com.samsung.android.lib.permissionlib.request;

/**
 * Contract for classes that ask for runtime permissions and report the outcome through
 * ResultListener.
 */
public interface PermissionRequester {

    /**
     * The interface is used as a callback to check the result of a permission request.
     */
    interface ResultListener {
        /**
         * Callback function.
         *
         * @param grantedPermissions The list of permissions that were approved.
         * @param deniedPermissions The list of permissions that were denied.
         */
        void onResult(String[] grantedPermissions, String[] deniedPermissions);
    }

}
