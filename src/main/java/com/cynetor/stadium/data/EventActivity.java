package com.cynetor.stadium.data;

import android.content.Context;

import com.cynetor.stadium.utils.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The game-day status: where the day stands against the next event (phase) and where the user is
 * (location), as code = 3 * phase + location + 1, so 1..15; 0 while the events are not loaded.
 * Phases: BeforeEvent 0, PreEvent 1 (lots or gates open), Event 2 (from the start), Intermission 3
 * (half time), PostEvent 4 (final). Locations: Unknown 0, Parking 1, Stadium 2, as Meridian
 * reports them. A status stored in Settings (chosen in SettingsPanel) overrides the derived one.
 */
public class EventActivity extends DataActivity {
    public static class Phase {
        public static final int BeforeEvent = 0;
        public static final int PreEvent = 1;
        public static final int Event = 2;
        public static final int Intermission = 3;
        public static final int PostEvent = 4;
    }

    protected static final String[] PhaseNames = { "BeforeEvent", "PreEvent", "Event", "Intermission", "PostEvent" };
    protected static final String[] LocationNames = { "Unknown", "Parking", "Stadium" };

    /**
     * Time alone moves the phase on, so the status is derived again every minute while active.
     */
    protected static final long UpdateInterval = 60 * 1000;

    protected static EventActivity g_Instance = null;

    protected Timer m_Timer = null;

    protected DataActivity.Listener m_EventsListener = new DataActivity.Listener() {
        @Override
        public void onStatusChanged() {
            update();
        }
    };

    protected Game.Listener m_GameListener = new Game.Listener() {
        @Override
        public void onGameChanged() {
            update();
        }
    };

    protected Meridian.Listener m_MeridianListener = new Meridian.Listener() {
        @Override
        public void onLocationTypeChanged() {
            update();
        }
    };

    public EventActivity(Context context) {
        super(context);
    }

    public static EventActivity initInstance(Context context) {
        g_Instance = new EventActivity(context);
        return g_Instance;
    }

    public static void clearInstance() {
        g_Instance = null;
    }

    public static EventActivity getInstance() {
        return g_Instance;
    }

    @Override
    public void activate() {
        super.activate();
        if (GameEvents.getInstance() != null)
            GameEvents.getInstance().addListener(m_EventsListener);
        if (Game.getInstance() != null)
            Game.getInstance().addListener(m_GameListener);
        if (Meridian.getInstance() != null)
            Meridian.getInstance().addListener(m_MeridianListener);

        if (m_Timer == null) {
            m_Timer = new Timer();
            m_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    update();
                }
            }, UpdateInterval, UpdateInterval);
        }
        update();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        if (GameEvents.getInstance() != null)
            GameEvents.getInstance().removeListener(m_EventsListener);
        if (Game.getInstance() != null)
            Game.getInstance().removeListener(m_GameListener);
        if (Meridian.getInstance() != null)
            Meridian.getInstance().removeListener(m_MeridianListener);

        if (m_Timer != null) {
            m_Timer.cancel();
            m_Timer = null;
        }
    }

    /**
     * Stores the status chosen in the settings (1..15) in place of the derived one; 0 returns to
     * the derived status.
     */
    @Override
    public void setStatus(int status) {
        Settings.getInstance().setEventStatus(status);
        update();
    }

    /**
     * As "Phase / Location", e.g. "Event / Stadium"; "Unknown" for status 0.
     */
    public String getStatusText() {
        int status = getStatus();
        if (status < 1 || status > 15)
            return "Unknown";
        return PhaseNames[(status - 1) / 3] + " / " + LocationNames[(status - 1) % 3];
    }

    protected synchronized void update() {
        int stored = (Settings.getInstance() != null) ? Settings.getInstance().getEventStatus() : 0;
        super.setStatus((stored != 0) ? stored : deriveStatus());
    }

    protected int deriveStatus() {
        GameEvents events = GameEvents.getInstance();
        if (events == null || events.getStatus() == GameEvents.Status.Unknown || events.getStatus() == GameEvents.Status.Loading)
            return 0;

        int location = (Meridian.getInstance() != null) ? Meridian.getInstance().getLocationType().getType() : 0;
        return 3 * derivePhase(events.getNextEvent()) + location + 1;
    }

    /**
     * Only an event of today moves past BeforeEvent. Its opening is the earliest of the lots,
     * gates and premium gates times.
     */
    protected int derivePhase(GameEvents.GameEvent event) {
        if (event == null || event.getEventDate() == null)
            return Phase.BeforeEvent;

        long midnight = Utils.DateTime.midnightDate().getTime();
        if (event.getEventDate().getTime() >= midnight + 24L * 60 * 60 * 1000)
            return Phase.BeforeEvent;

        if (event.getTimeToGameEvent() <= 0) {
            Game.Phase gamePhase = (Game.getInstance() != null) ? Game.getInstance().getPhase() : Game.Phase.Unknown;
            if (gamePhase == Game.Phase.HalfTime)
                return Phase.Intermission;
            if (gamePhase == Game.Phase.Final || gamePhase == Game.Phase.FinalOvertime)
                return Phase.PostEvent;
            return Phase.Event;
        }

        long now = System.currentTimeMillis();
        long opening = 0;
        for (String time : new String[] { event.getLotsOpen(), event.getGatesOpen(), event.getPremiumGatesOpen() }) {
            long offset = Utils.DateTime.getTimeFromString(time);
            if (offset > 0 && (opening == 0 || midnight + offset < opening))
                opening = midnight + offset;
        }
        return (opening > 0 && now >= opening) ? Phase.PreEvent : Phase.BeforeEvent;
    }
}
