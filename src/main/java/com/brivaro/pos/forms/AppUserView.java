package com.brivaro.pos.forms;

/**
 * The principal window as pages see it: who is signed in, and a way to open another page.
 */
public interface AppUserView {

    /** The signed-in user. */
    AppUser getUser();

    /** Shows the page with the given class name, creating it on first use. */
    void showTask(String className);
}
