package kd.bos.message.api;

/** Stand-in for the platform's MessageChannels: the message channels and their numbers. */
public enum MessageChannels {
    MC("mc");

    private final String number;

    MessageChannels(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
