/*
 * Acknowledgement record kept per discovered address in local storage, holding only the schema
 * version it was written under. The no-argument constructor and public field let it be created
 * empty and filled in later.
 */
package net.ixrelia.saymon.agent.discovery;

@SuppressWarnings("unused")
public class NetworkDiscoveryInformation {

    public int schemaVersion;

    public NetworkDiscoveryInformation() {
    }

    public NetworkDiscoveryInformation(int schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    @Override
    public String toString() {
        return "NetworkDiscoveryInformation{" +
                "schemaVersion=" + schemaVersion +
                '}';
    }
}
