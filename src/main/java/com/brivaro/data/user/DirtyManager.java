/*
 * Holds one boolean flag that every document, action and change event from the registered
 * components sets to true; registering it as a listener on each field is all the wiring it needs.
 */
package com.brivaro.data.user;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Remembers whether a form was edited. Register it with the form's fields
 * (documents, buttons, combo boxes, spinners): any event marks it dirty.
 */
public class DirtyManager implements DocumentListener, ActionListener, ChangeListener {

    private boolean dirty;

    public boolean isDirty() {
        return dirty;
    }

    /**
     * This is the only way the flag returns to false. Events raised while code fills the fields
     * set it too, so the flag means user edits only if it is reset after any such filling.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        dirty = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        dirty = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        dirty = true;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        dirty = true;
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        dirty = true;
    }
}
