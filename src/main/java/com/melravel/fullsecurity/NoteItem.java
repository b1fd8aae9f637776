/*
 * Holds one secured note's title, text and date as plain strings; no method checks or changes a
 * value.
 */
package com.melravel.fullsecurity;

/**
 * One secured note as SecuredNoteEntries lists it.
 */
public class NoteItem {
    private String noteTitle;
    private String note;
    private String date;

    public String getNoteTitle() {
        return noteTitle;
    }

    public void setNoteTitle(String noteTitle) {
        this.noteTitle = noteTitle;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
