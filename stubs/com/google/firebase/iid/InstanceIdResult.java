// Stand-in for Firebase Instance ID's result (firebase-iid, as firebase-messaging 20.1.5 uses it).
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
