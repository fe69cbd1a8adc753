/*
 * Stand-in for the Facebook SDK's GameRequestContent (com.facebook.share.model): a game request
 * (invite) to send to some users.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the message, recipients, action type and object id are kept; the SDK's content also holds a
 * title, data, filters and suggestions.
 */
public final class GameRequestContent {
    public enum ActionType {
        SEND,
        ASKFOR,
        TURN,
    }

    private final String message;
    private final List<String> recipients;
    private final ActionType actionType;
    private final String objectId;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.recipients = builder.recipients;
        this.actionType = builder.actionType;
        this.objectId = builder.objectId;
    }

    public String getMessage() {
        return message;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public String getObjectId() {
        return objectId;
    }

    public static final class Builder {
        private String message;
        private List<String> recipients = new ArrayList<>();
        private ActionType actionType;
        private String objectId;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = new ArrayList<>(recipients);
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setObjectId(String objectId) {
            this.objectId = objectId;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
