package io.evvero.reborn;

/** One attempt to find the device's position, ended by exactly one callback. */
interface LocationAttempt {
    void start();

    void cancel();

    interface Callback {
        void found(double lat, double lon);

        void failed(String code, String message);
    }
}
