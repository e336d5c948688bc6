/*
 * Stand-in for a sound device, for machines with no sound card (CI, headless runs): a MIDI
 * synthesizer that takes every message it is sent and discards it. It is registered as a
 * javax.sound.midi device provider (META-INF/services beside this file) and named as the default
 * synthesizer by the start command and the tests; it is never part of the game's jar.
 */
import java.util.Collections;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

public class SilentMidiDeviceProvider extends MidiDeviceProvider {
    static final MidiDevice.Info INFO = new MidiDevice.Info("Silent synthesizer", "stubs",
            "Takes MIDI messages and discards them", "1") {
    };

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {INFO};
    }

    public MidiDevice getDevice(MidiDevice.Info info) {
        if (info != INFO) {
            throw new IllegalArgumentException(String.valueOf(info));
        }
        return new SilentSynthesizer();
    }

    static final class SilentSynthesizer implements Synthesizer, Receiver {
        private boolean open;

        public MidiDevice.Info getDeviceInfo() {
            return INFO;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public long getMicrosecondPosition() {
            return -1;
        }

        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public Receiver getReceiver() {
            return this;
        }

        public List<Receiver> getReceivers() {
            return Collections.<Receiver>singletonList(this);
        }

        public Transmitter getTransmitter() throws MidiUnavailableException {
            throw new MidiUnavailableException("a synthesizer transmits nothing");
        }

        public List<Transmitter> getTransmitters() {
            return Collections.emptyList();
        }

        public void send(MidiMessage message, long timeStamp) {
        }

        /**
         * Polyphony 0, where the JDK's software synthesizer reports 64.
         */
        public int getMaxPolyphony() {
            return 0;
        }

        public long getLatency() {
            return 0;
        }

        /**
         * No channels, where the JDK's software synthesizer returns sixteen once open.
         */
        public MidiChannel[] getChannels() {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        public void unloadInstrument(Instrument instrument) {
        }

        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        /**
         * null here, where the JDK's software synthesizer supplies a default soundbank.
         */
        public Soundbank getDefaultSoundbank() {
            return null;
        }

        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank) {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patches) {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patches) {
        }
    }
}
