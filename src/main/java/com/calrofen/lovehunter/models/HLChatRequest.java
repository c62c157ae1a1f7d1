package com.calrofen.lovehunter.models;

/* Класс запроса на новый чат */
public class HLChatRequest extends HLConversation {
}
