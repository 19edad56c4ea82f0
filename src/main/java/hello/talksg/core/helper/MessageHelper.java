/*
 * Recomputes a conversation thread's preview text from its latest message and saves the thread.
 * Ordinary threads go through ConversationHelper and enterprise threads through
 * EnConversationHelper. Message types 1001, 1004 and 1003 show as [Image], [Animated] and [Video],
 * and other types show the message text. Messages sent by the user start with "You", others with
 * the sender's name.
 */
package hello.talksg.core.helper;

import hello.talksg.entity.Contact;
import hello.talksg.entity.dao.ConversationMessage;
import hello.talksg.entity.dao.ConversationThread;
import hello.talksg.entity.dao.enterprise.EnConversationThread;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class MessageHelper {
	
	@Bean
	ConversationHelper conversationHelper;
	
	@Bean
	EnConversationHelper enConversationHelper;
	
	@Bean
	ContactHelper contactHelper;

	/**
	 * Returns without saving when no thread has this id; a thread with no messages is saved with
	 * an empty preview.
	 */
	public void updateThreadPreview(String threadId) {
		ConversationThread thread = conversationHelper.getThreadById(threadId);
		if (thread == null) {
			return;
		}
		ConversationMessage latestMessage = conversationHelper
				.getLatestMessageForThreadId(threadId);
		if (latestMessage == null) {// NO MESSAGE FOUND

			thread.setPreview("");
		}  else if (latestMessage.getType() == 1001) {
			if (latestMessage.isMyself()) {
				thread.setPreview("You: [Image]");
			}
			else {
				String sender = latestMessage.getFrom();
				// The first contact matching the sender's canonical phone gives the display name.
				// With no match the raw sender string is shown, so an image from an unknown sender
				// reads as that string followed by ": [Image]".
				List<Contact> contacts = contactHelper.getContactsByCanonicalPhone(sender);
				if (contacts != null && contacts.size() > 0) {
					thread.setPreview(contacts.get(0).getDisplayName()+": [Image]");
				} else {
					thread.setPreview(sender + ": [Image]");
				}
			}
		}  else if (latestMessage.getType() == 1004) {
			if (latestMessage.isMyself()) {
				thread.setPreview("You: [Animated]");
			}
			else {
				String sender = latestMessage.getFrom();
				List<Contact> contacts = contactHelper.getContactsByCanonicalPhone(sender);
				if (contacts != null && contacts.size() > 0) {
					thread.setPreview(contacts.get(0).getDisplayName()+": [Animated]");
				} else {
					thread.setPreview(sender + ": [Animated]");
				}
			}
		}  else if (latestMessage.getType() == 1003) {
			if (latestMessage.isMyself()) {
				thread.setPreview("You: [Video]");
			}
			else {
				String sender = latestMessage.getFrom();
				List<Contact> contacts = contactHelper.getContactsByCanonicalPhone(sender);
				if (contacts != null && contacts.size() > 0) {
					thread.setPreview(contacts.get(0).getDisplayName()+": [Video]");
				} else {
					thread.setPreview(sender + ": [Video]");
				}
			}
		} else {// NEW MESSAGE COME OR INCOMING MESSAGE
			StringBuilder builder = null;
			if (latestMessage.isMyself()) {
				builder = new StringBuilder("You: ");
			} else {
				String sender = latestMessage.getFrom();
				builder = new StringBuilder();
				List<Contact> contacts = contactHelper.getContactsByCanonicalPhone(sender);
				if (contacts != null && contacts.size() > 0) {
					builder.append(contacts.get(0).getDisplayName());
				} else {
					builder.append(sender);
				}
				builder.append(": ");
			}
			// For a received text "hi" the preview is the display name, ": " and "hi"; a sent one
			// gives "You: hi".
			builder.append(latestMessage.getText());
			thread.setPreview(builder.toString());

		}
		conversationHelper.createOrUpdateThread(thread);
	}
	
	public void updateEnThreadPreview(String threadId) {
		EnConversationThread thread = enConversationHelper.getThreadById(threadId);
		if (thread == null) {
			return;
		}
		ConversationMessage latestMessage = enConversationHelper
				.getLatestMessageForThreadId(threadId);
		if (latestMessage == null) {// NO MESSAGE FOUND
			thread.setPreview("");
		}  else if (latestMessage.getType() == 1001) {
			if (latestMessage.isMyself()) {
				thread.setPreview("You: [Image]");
			}
			else {
				// Enterprise senders are named from getEfrom().getName(), with no contact lookup.
				String sender = latestMessage.getEfrom().getName();
				thread.setPreview(sender + ": [Image]");
			}
		}  else if (latestMessage.getType() == 1004) {
			if (latestMessage.isMyself()) {
				thread.setPreview("You: [Animated]");
			}
			else {
				String sender = latestMessage.getEfrom().getName();
				thread.setPreview(sender + ": [Animated]");
			}
		}  else if (latestMessage.getType() == 1003) {
			if (latestMessage.isMyself()) {
				thread.setPreview("You: [Video]");
			}
			else {
				String sender = latestMessage.getEfrom().getName();
				thread.setPreview(sender + ": [Video]");
			}
		} else {// NEW MESSAGE COME OR INCOMING MESSAGE
			StringBuilder builder = null;
			if (latestMessage.isMyself()) {
				builder = new StringBuilder("You");
			} else {
				String sender = latestMessage.getEfrom().getName();
				builder = new StringBuilder(sender);
			}
			// Appended after either branch, giving the same "You: text" shape as the ordinary
			// thread preview.
			builder.append(": ");
			builder.append(latestMessage.getText());
			thread.setPreview(builder.toString());

		}
		// Reached in every case that passes the null-thread check, including the empty preview.
		enConversationHelper.createOrUpdateThread(thread);
	}
}
