package unnamed;

import java.util.Objects;

/**
 * The clipboard of the custom-training editors (CustomProgramManager.selection): what was cut or
 * copied, a chapter, all chapters, a program drill, all drills of a program or chapter, one quick
 * custom drill or all quick custom drills. Quick custom drills carry no program UID.
 */
public final class ClipboardState implements Cloneable {
    /** true when the source is removed once the paste is done */
    public final boolean cut;
    public final String programUID;
    public final String chapterUID;
    public final String drillUID;
    /** uid of a quick custom drill (not part of a program) */
    public final String customDrillUID;
    public final boolean allChapters;
    public final boolean allDrills;

    /** A selection inside a program: a chapter, a drill, all chapters or all drills of a list. */
    public ClipboardState(boolean cut, String programUID, String chapterUID, String drillUID,
            boolean allChapters, boolean allDrills) {
        this.cut = cut;
        this.programUID = programUID;
        this.chapterUID = chapterUID;
        this.drillUID = drillUID;
        this.customDrillUID = null;
        this.allChapters = allChapters;
        this.allDrills = allDrills;
    }

    /** A selection of quick custom drills: one drill, or all of them when all is set. */
    public ClipboardState(String customDrillUID, boolean cut, boolean all) {
        this.cut = cut;
        this.programUID = null;
        this.chapterUID = null;
        this.drillUID = null;
        this.customDrillUID = all ? null : customDrillUID;
        this.allChapters = false;
        this.allDrills = all;
    }

    public boolean isChapter() {
        return programUID != null && chapterUID != null && drillUID == null && !allChapters && !allDrills;
    }

    public boolean isAllChapters() {
        return programUID != null && allChapters;
    }

    public boolean isProgramDrill() {
        return programUID != null && drillUID != null;
    }

    public boolean isAllProgramDrills() {
        return programUID != null && allDrills;
    }

    public boolean isCustomDrill() {
        return programUID == null && customDrillUID != null;
    }

    public boolean isAllCustomDrills() {
        return programUID == null && allDrills;
    }

    /** true for the single-chapter selection of this chapter */
    public boolean matchesChapter(String programUID, String chapterUID) {
        return isChapter() && this.programUID.equals(programUID) && Objects.equals(this.chapterUID, chapterUID);
    }

    /** true for the single-drill selection of this program drill */
    public boolean matchesDrill(String programUID, String drillUID) {
        return isProgramDrill() && this.programUID.equals(programUID) && this.drillUID.equals(drillUID);
    }

    /** true for the single-drill selection of this quick custom drill */
    public boolean matchesCustomDrill(String customDrillUID) {
        return isCustomDrill() && this.customDrillUID.equals(customDrillUID);
    }

    @Override
    public ClipboardState clone() {
        try {
            return (ClipboardState) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
