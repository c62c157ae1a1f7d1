/*
 * Orders messages oldest first by comparing their timestamps with compareTo, so both timestamps
 * must be non-null.
 */
package me.caldavio.model.utils;

import java.util.Comparator;

import me.caldavio.model.Message;

public class MessageComparator implements Comparator<Message> {
    public MessageComparator() {
           super();
           }
    //ASC order
    @Override
    public int compare(Message message1, Message message2) {
        return (message1.getTimestamp().compareTo(message2.getTimestamp()));
    }
}
