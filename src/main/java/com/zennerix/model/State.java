/*
 * Holds a state's id and name; toString returns just the name, so a null Name yields a null
 * string.
 */
package com.zennerix.model;

public class State {
    private String StateId;
    private String Name;
    public State() {
    }
    public String getStateId() {
        return StateId;
    }
    public void setStateId(String stateId) {
        StateId = stateId;
    }
    public String getName() {
        return Name;
    }
    public void setName(String name) {
        Name = name;
    }

    @Override
    public String toString() {
        return Name;
    }
}
