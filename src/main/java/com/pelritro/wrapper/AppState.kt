package com.pelritro.wrapper

/**
 * The ordinal follows declaration order, so start is always ordinal 0 and the first value.
 * Spellings are also the text form returned by name. Reordering or renaming values changes any
 * stored or compared form of a state.
 */
enum class AppState {
    start, // starting state when the app is launched
    canStart, // this state is triggered if we see the server URL exists. Wait until the network settles up
    askEmail, // Prompt the user to enter their email address
    contactSSO, // This a waiting state When Communicating with the SSO server and waiting for a response and the user is unable to do anything
    askPassword, // Prompt the user for their password
    validatePassword, // This is a waiting state When Communicating with Emplify to validate the password.
    validateAuthKey, // This is a waiting state During validation of the User Authright key on starting the app and the user is unable to do anything
    homeLoading, // This is a state where a second splash screen is displayed with a progress bar. After a short delay the WebView is made visible to show the home page
    home,   // This is the normal running state of the app when the user can make notes
    homeLoadingError, // Happens when we have a network connection after the home web-page has failed to load but there are errors.
    criticalError, // One or all servers have become unavailable or had internal errors. Show a Message on the screen indescribing the problem.
    checkWorkOffline, // Located a user with a valid auth-key but the server is down
    workOffline, // Working locally with a valid autnetication key until the server comes back so that the password and auth-key can be brought up to date
    homeDisconnected // Happens when we cannot get a network connection after the home web-page has failed to load
}
