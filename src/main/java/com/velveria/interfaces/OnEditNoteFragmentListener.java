/*
 * Callbacks from a note-editing fragment: a plain result, plus add, update and remove events, each
 * carrying the fragment and the affected note.
 */
package com.velveria.interfaces;

import android.support.v4.app.Fragment;

import com.velveria.tdlink.grx_ctm.model.MedicalRecordNote;

public interface OnEditNoteFragmentListener {
    void onResult(Fragment frag);
    void onAddNote(Fragment frag, MedicalRecordNote note);
    void onUpdateNote(Fragment frag, MedicalRecordNote note);
    void onRemoveNote(Fragment frag, MedicalRecordNote note);
}
