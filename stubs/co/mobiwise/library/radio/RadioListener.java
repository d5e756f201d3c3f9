// Stand-in for the radio library co.mobiwise.library.radio, which no registry serves: what a
// RadioManager tells its listeners.
package co.mobiwise.library.radio;

public interface RadioListener {
    void onRadioLoading();

    void onRadioConnected();

    void onRadioStarted();

    void onRadioStopped();

    void onMetaDataReceived(String key, String value);

    void onError();
}
