/*
 * Serializable wrapper around a list of AlertDefinition objects, exposed through a single getter.
 */
package com.mimevo.mamabear.Networking.Types;

import java.io.Serializable;
import java.util.ArrayList;

public class AlertDefinitions implements Serializable {
    private ArrayList<AlertDefinition> alertDefinitions;

    public AlertDefinitions() {
        this.alertDefinitions = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, not a copy, and a null argument leaves the field null.
     */
    public AlertDefinitions(ArrayList<AlertDefinition> alerts) {
        this.alertDefinitions = alerts;
    }

    public ArrayList<AlertDefinition> getAlertDefinitions() {
        return this.alertDefinitions;
    }
}
