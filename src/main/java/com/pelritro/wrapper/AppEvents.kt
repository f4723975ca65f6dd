package com.pelritro.wrapper

/**
 * Declaration order fixes each constant's ordinal, and the exact spelling fixes what name and
 * valueOf give. Renaming a constant changes its text form, and reordering changes its ordinal.
 * Either change would break any stored, logged or compared form of an event. The per-constant
 * notes say who raises each event, not what the app does in response.
 */
enum class AppEvents {
    /**
     * nwDown - received from network monitor when it detects that the internet connecivity has been lost
     */
    nwDown,
    /**
     * nwUp - received from network monitor when it detects that the internet connecivity has been restored
     */
    nwUp,
    /**
     * userAuthKeyAvailable - received after loading user info locally from memory or from the SSO server
     */
    userAuthKeyAvailable,
    /**
     * serverURLAvailable - received after loading the server URL locally from memory
     */
    serverURLAvailable,
    /**
     * userEmailAvailable - received after loading the user's email locally from memory
     */
    userEmailAvailable,
    /**
     * noUserInfoAvailable - Triggered when the app cannot locally find the server URL or user information locally
     */
    noUserInfoAvailable,
    /**
     * serverURLSubmitted - triggered from the user action of submitting the server URL
     */
    serverURLSubmitted,
    /**
     * emailSubmitted - triggered from the user action of submitting the email address
     */
    emailSubmitted,
    /**
     * gotServerURLFromSSO - triggered when the SSO server responds with a server URL
     */
    gotServerURLFromSSO,
    /**
     * lookupFailed - triggered when the SSO server says it could not find information associated with the inputted email
     */
    lookupFailed,
    /**
     * userSubmittedPassword - triggered when the user submits their password
     */
    userSubmittedPassword,
    /**
     * passwordOKByServer - triggered when the password is validated by the emplify server
     */
    passwordOKByServer,
    /**
     * wrongPasswordFromServer - triggered by a 401 unauthorized response from the server in response to the user-supplied password submission
     */
    wrongPasswordFromServer,
    /**
     * authKeyValidatedByServer - triggered by the user authication key being validated by the emplify server
     */
    authKeyValidatedByServer,
    /**
     * devIdNotValidatedBySever - triggered when the result of a request to validate the device ID by the Emplify server is not valid
     */
    devIdNotValidatedBySever,
    /**
     * authKeyNotValidatedByServer - received from the Emplify server if it cannot authenticate the user auth key
     */
    authKeyNotValidatedByServer,
    /**
     * webpageLoaded - triggered when the home-page has finished loading after having been navigated to
     */
    webpageLoaded,
    /**
     * logout - triggered by the user's action of logging out of the app
     */
    logout,
    /**
     * criticalError - triggered when the server triggers or when there is a critical fault
     */
    criticalError,
    /**
     * serverDown - received when the Emplify server is not responding
     */
    serverDown,
    /**
     * reload - raised when the user clicks on the reload button
     */
    reload,
    /**
     * homeLoadingTimeout - triggered when the home web page takes more than a set amount of milliseconds to load
     */
    homeLoadingTimeout,
    /**
     * disconnectTimeout - triggered when the webview is disconnected for longer than a fixed time interval
     */
    disconnectTimeout,
}
