/*
 * Builds a copy of a ConversationMessage holding only its id, type, image URL, full image,
 * thumbnail and myself flag; every other inherited field keeps its default.
 */
package hello.talksg.entity;

import hello.talksg.entity.dao.ConversationMessage;

public class ImageConversationMessageDto extends ConversationMessage {
    public ImageConversationMessageDto(ConversationMessage message) {
        this.id = message.getId();
        this.type = message.getType();
        this.imageURL = message.getImageURL();
        this.fullImage = message.getFullImage();
        this.thumbnail = message.getThumbnail();
        this.myself = message.isMyself();
    }
}
