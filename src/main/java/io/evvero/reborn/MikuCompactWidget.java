package io.evvero.reborn;

/** The compact home-screen widget; EvveRoWidget draws it with the widget_compact layout. */
public class MikuCompactWidget extends EvveRoWidget {
}
