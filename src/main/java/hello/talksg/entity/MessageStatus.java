/*
 * Message stages, each carrying an int code from 1 to 3 in declaration order.
 */
package hello.talksg.entity;

public enum MessageStatus {
    Added(1), Processing(2), Delivered(3);

    private int status;

    private MessageStatus(int status){
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
