// Stand-in for the Realtime Database's DatabaseError; never made, as reads of the in-process tree do not fail.
package com.google.firebase.database;

public class DatabaseError {
    private DatabaseError() {
    }

    public RuntimeException toException() {
        return new RuntimeException("database error");
    }
}
