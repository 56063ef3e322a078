package ru.torrobex.mobilelk.helper;

import java.util.HashMap;
import java.util.Map;

import ru.torrobex.mobilelk.Application;

/**
 * Table-driven machine: branchTable must be set before any event is posted. run() is the timeout
 * callback and calls onTimer().
 */
public abstract class StateMachine implements Runnable{
    // Last state
    public String lastState;
    // Last event data
    public Map<String, Object> lastEventData;
    // Name of event data
    protected String kEventDictionaryName;
    // Name of object
    protected String kEventDictionaryObject;
    /**
     * Branch specify root of state machine
     *
     * Able to use by subclasses to build the map of states
     */
    public StateMachineBranch[] branchTable;

    public StateMachine() {
    }

    /**
     * Branches are matched in table order and the first fit wins. A null state or event matches
     * only a null field.
     */
    public StateMachineBranch findBranchForState(String oldState, String eventType){
        for (StateMachineBranch item:branchTable){
            boolean stateFit = (item.oldState == oldState && oldState == null) || (item.oldState != null && item.oldState.equals(oldState));
            boolean typeFit = (item.eventType == eventType && eventType == null) || (item.eventType != null && item.eventType.equals(eventType));
            if (stateFit && typeFit){//both states are completely fit
                return item;
            }
        }
        return null;
    }
    /**
     * Get time-out interval for state
     *
     * Able to use by subclasses to determine timeout interval
     */
    public long findTimeoutForState(String name){
        // Every state gets 30000 ms unless a subclass overrides this.
        return 30000;
    }

    /**
     * Post event from outside of class
     * @param eventType event type
     * @param object object of event
     */
    public void postEventType(String eventType, Object object){
        // An unmatched event is ignored and leaves the pending timeout in place. On a match, the
        // timeout restarts for the new state before switchState runs.
        StateMachineBranch branch = findBranchForState(lastState, eventType);
        if (branch != null){//transition was found
            Application.getInstance().removeOnUiThread(this);//clear timer
            Application.getInstance().runOnUiThreadDelay(this, findTimeoutForState(branch.nextState));//enqueue next timer
            Map<String, Object> map = new HashMap<>();
            map.put(kEventDictionaryName, eventType);
            map.put(kEventDictionaryObject, object);
            switchState(branch.nextState, map);
            // This lookup reads lastState, so it sees the new state only if switchState stores it.
            // Branches with a null event fire at once through recursion, so they must not form a
            // cycle.
            if (findBranchForState(lastState, null) != null){//if there exists some automatic state
                postEventType(null, null);//post void event
            }
        }
    }

    /**
     * Start point pf state machine
     * @param firstState state from which will be start point
     */
    public abstract void initWithState(String firstState);

    /**
     * Method of time-out aspect
     */
    public abstract void onTimer();

    /**
     * Method for aspect-program
     * @param newState - new state
     * @param eventData - event data associated with transition
     */
    public abstract void switchState(String newState, Map<String, Object> eventData);

    @Override
    public void run() {
        onTimer();
    }

    public static class StateMachineBranch {
        public String oldState;
        public String eventType;
        public String nextState;
        public StateMachineBranch(String oldState, String eventType, String nextState) {
            this.oldState = oldState;
            this.eventType = eventType;
            this.nextState = nextState;
        }
        public String description(){
            return oldState + "->" + eventType + "->" + nextState;
        }
    }
}
