// Stand-in for the Dropbox Core API's FullAccount.
package com.dropbox.core.v2.users;

public class FullAccount {
    private final Name name;

    public FullAccount(Name name) {
        this.name = name;
    }

    public Name getName() {
        return name;
    }
}
