// Stand-in for comScore's configuration (com.comscore.Configuration): the publisher clients added.
package com.comscore;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
    private final List<PublisherConfiguration> clients = new ArrayList<>();
    private boolean validationMode;

    public void addClient(PublisherConfiguration client) {
        clients.add(client);
    }

    public PublisherConfiguration getPublisherConfiguration(String publisherId) {
        for (PublisherConfiguration client : clients) {
            if (client.getPublisherId().equals(publisherId)) {
                return client;
            }
        }
        return null;
    }

    /**
     * Only sets a flag that nothing reads, unlike comScore, which turns on its validation mode.
     */
    public void enableImplementationValidationMode() {
        validationMode = true;
    }
}
