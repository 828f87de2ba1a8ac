/*
 * Carries one UpdateInformation instance, fixed at construction and returned unchanged by the
 * getter.
 */
package net.ixrelia.saymon.agent.event;

import net.ixrelia.saymon.agent.update.UpdateInformation;

public class AgentUpdateEvent {
    private final UpdateInformation updateInformation;

    public AgentUpdateEvent(UpdateInformation updateInformation) {
        this.updateInformation = updateInformation;
    }

    public UpdateInformation getUpdateInformation() {
        return updateInformation;
    }
}
