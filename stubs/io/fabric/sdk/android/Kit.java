// Stand-in for the Fabric SDK's kit type.
package io.fabric.sdk.android;

public abstract class Kit {
}
