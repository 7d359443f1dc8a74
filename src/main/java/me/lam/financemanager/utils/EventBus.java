package me.lam.financemanager.utils;

/**
 * The app's one event bus: every screen posts to and subscribes on the same greenrobot EventBus,
 * so a Balance or Tag posted anywhere reaches every registered subscriber.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * The same instance as getInstance().
     */
    public static EventBus getDefault() {
        return instance;
    }

    public void register(Object subscriber) {
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }

    public void post(Object event) {
        bus.post(event);
    }
}
