// Stand-in for Fabric's Kit (Fabric is not served): a named part that Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
    public String getIdentifier() {
        // The real Kit leaves getIdentifier abstract for each kit to define; here it is the class
        // name.
        return getClass().getName();
    }
}
