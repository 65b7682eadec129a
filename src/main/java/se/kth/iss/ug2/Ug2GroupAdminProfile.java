/*
 * Keeps creator, admin and editor lists for a group and derives rights from them by passing pairs
 * of lists to Ug2Arrays.sortedDistinctUnion. Setters and getters copy arrays with Arrays.copyOf,
 * so no caller shares the stored array. The fields start null, so each setter must run before its
 * getter or any right that reads that list.
 */
package se.kth.iss.ug2;

import java.util.Arrays;

public class Ug2GroupAdminProfile {
    private String[] creator;
    private String[] admin;
    private String[] editor;

    public String[] getAdmin() {
        return Arrays.copyOf(admin, admin.length);
    }

    public String[] getAdminRight() {
        return Ug2Arrays.sortedDistinctUnion(admin, creator);
    }

    public void setAdmin(String... admin) {
        this.admin = Arrays.copyOf(admin, admin.length);
    }

    public String[] getCreator() {
        return Arrays.copyOf(creator, creator.length);
    }

    public void setCreator(String... creator) {
        this.creator = Arrays.copyOf(creator, creator.length);
    }

    public String[] getEditor() {
        return Arrays.copyOf(editor, editor.length);
    }

    public String[] getEditorRight() {
        // Passes getAdminRight as the second input, so the creator and admin lists feed the editor
        // right too.
        return Ug2Arrays.sortedDistinctUnion(editor, getAdminRight());
    }

    public void setEditor(String... editor) {
        this.editor = Arrays.copyOf(editor, editor.length);
    }
}
