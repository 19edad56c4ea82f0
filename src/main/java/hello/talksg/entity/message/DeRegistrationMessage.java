package hello.talksg.entity.message;

import hello.talksg.entity.TalkSGMessage;

/**
 * Deregisters this device; the server knows it from the di and user_id sent with every request.
 */
public class DeRegistrationMessage extends TalkSGMessage {

    public DeRegistrationMessage() {
        setCommand("deregister");
    }
}
