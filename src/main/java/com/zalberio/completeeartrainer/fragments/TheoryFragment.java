/*
 * Shows the theory text of one drill, read from a raw resource chosen by drill number, and lets
 * play buttons in that text sound intervals, chords and scales. loadContent reads the resource
 * line by line and turns title lines, button lines and runs of text into either views or
 * ContentItem entries. In easyMode, which is set only for a first drill on a tablet when a.C0()
 * holds, the items collect in contentItems and feed a ContentAdapter on recyclerView. Otherwise
 * the views go into contentLayout. All play presses share a random root note in currentState, and
 * in stage -2 they drive the activity's progressTracker through advanceStep.
 */
package com.zalberio.completeeartrainer.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.utils.widget.JellyBeanSpanFixTextView;

import g.a.a.k.a;
import lib.trainer.audio.SoundPlayer;
import lib.trainer.core.ColorUtils;
import lib.trainer.core.EasyDrill;
import lib.trainer.core.LevelDrill;
import lib.trainer.core.TaskQueue;
import lib.trainer.core.theory.ContentAdapter;
import lib.trainer.core.theory.ContentItem;
import lib.trainer.music.Chord;
import lib.trainer.music.Interval;
import lib.trainer.music.Note;
import lib.trainer.music.Scale;
import lib.trainer.music.TheoryData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class TheoryFragment extends FlexibleSpaceFragment {
    /**
     * Created by addSubtitle in easyMode, which replaces any earlier list, and filled in reading
     * order by loadContent and addFinishButton. It stays null when easyMode is off.
     */
    public ArrayList<ContentItem> contentItems;
    public LinearLayout contentLayout;
    /**
     * The play button view pressed last, or null before the first press. It tells a repeat press
     * apart from a switch to another button.
     */
    public View lastButton;
    public boolean easyMode;
    public EasyDrill easyDrill;
    public LevelDrill levelDrill;
    /**
     * The root note that every play button builds on. It is kept across presses and changed only
     * by randomizeState.
     */
    public Note currentState = new Note();
    public TheoryData theoryData = new TheoryData();
    /**
     * Step position used in stage -2. A value of -1 means no press has started the sequence yet.
     */
    public int progressIndex = -1;

    /**
     * Picks a random name from 1 to 7, accidental from -1 to 1 and octave 3 or 4. Four
     * name/accidental pairs are then reset to accidental 0, so those combinations never come out.
     */
    public static void randomizeState(TheoryFragment fragment, Note note) {
        note.setName(fragment.random.nextInt(7) + 1);
        note.setAccidental(fragment.random.nextInt(3) - 1);
        note.setOctave(fragment.random.nextInt(2) + 3);
        int name = note.name;
        if ((name == 7 && note.accidental == 1) || (name == 3 && note.accidental == 1) || (name == 1 && note.accidental == -1) || (name == 4 && note.accidental == -1)) {
            note.setAccidental(0);
        }
    }

    /**
     * Acts only when settings.stage is -2. The first call resets progressTracker and sets the
     * index to 1. Later calls count up to stepCount, then reset and wrap to 1, while a stepCount
     * of -1 leaves the index as it is. With stepCount 3 the index runs 1, 2, 3, 1.
     */
    public static void advanceStep(TheoryFragment fragment) {
        if (fragment.helper.settings.stage == -2) {
            if (fragment.progressIndex == -1) {
                fragment.activity.progressTracker.reset();
                fragment.progressIndex = 1;
            } else {
                int stepCount = fragment.helper.settings.stepCount;
                if (stepCount != -1) {
                    if (fragment.progressIndex >= stepCount) {
                        fragment.activity.progressTracker.reset();
                        fragment.progressIndex = 1;
                    } else {
                        ++fragment.progressIndex;
                    }
                }
            }
        }
    }

    /**
     * Drops one trailing period from theory_text and passes the text to a.w1 with style 3 on
     * tablets or 2 otherwise. In easyMode it starts a fresh contentItems list with the subtitle as
     * item type 0, so it must run before loadContent and addFinishButton or their items are
     * discarded.
     */
    public final void addSubtitle() {
        String subtitle = this.getResources().getString(R.string.theory_text);
        if (subtitle.charAt(subtitle.length() - 1) == '.') {
            subtitle = subtitle.substring(0, subtitle.length() - 1);
        }

        int style;
        if (this.activity.deviceInfo.isTablet()) {
            style = 3;
        } else {
            style = 2;
        }

        subtitle = a.w1(new SpannableStringBuilder(subtitle), style).toString();
        if (this.easyMode) {
            this.contentItems = new ArrayList<>();
            this.contentItems.add(new ContentItem(0, subtitle, null));
        } else {
            TextView subtitleView = (TextView) this.rootView.findViewById(R.id.theory_content_subtitle);
            subtitleView.setText(subtitle);
        }
    }

    @Override
    public String getTitle() {
        return this.getResources().getString(R.string.title_theory);
    }

    @Override
    public String getSubtitle() {
        // The chapter comes from levelDrill when it is set, or else from easyDrill.number.
        // onCreateView sets exactly one of the two.
        String format = this.getResources().getString(R.string.chapter_number);
        Object[] args = new Object[1];
        LevelDrill drill = this.levelDrill;
        int chapter;
        if (drill != null) {
            chapter = drill.chapter;
        } else {
            chapter = this.easyDrill.number;
        }

        args[0] = chapter;
        return String.format(format, args);
    }

    @Override
    public boolean onMenuItemSelected(int itemId) {
        // The refresh item is declined here, and every other id is handed to the activity.
        return itemId == R.id.menu_refresh ? false : this.activity.handleMenuItem(itemId);
    }

    @Override
    public boolean isFlexibleSpaceEnabled() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        Bundle arguments = this.arguments;
        int drillNumber;
        // A missing bundle gives drill number 0, which is reported through a.b1 and sends the
        // activity home.
        if (arguments != null) {
            drillNumber = arguments.getInt("drillNumber");
        } else {
            drillNumber = 0;
        }

        if (drillNumber == 0) {
            a.b1(new IllegalStateException("drillNumber must be passed to the fragment."));
            this.activity.goHome();
        }

        a.m1("lastTheoryDrillNumber", drillNumber);
        int theoryLayout = R.layout.fragment_theory;
        int recyclerLayout = R.layout.fragment_base_flexiblespace_recycler;
        // easyMode swaps the flexible-space layout for the recycler layout and passes 0 instead of
        // fragment_theory as the content layout.
        if (arguments.getBoolean("isAnEasyDrill", false)) {
            this.easyDrill = new EasyDrill(drillNumber);
            this.easyMode = this.easyDrill.number == 1 && this.activity.deviceInfo.isTablet() && a.C0();
            this.rootView = this.inflateLayout(!this.easyMode ? R.layout.fragment_base_flexiblespace : recyclerLayout, this.easyMode ? 0 : theoryLayout,
                    container, ColorUtils.getEasyBackground(this.activity, this.easyDrill.number));
            this.setupFlexibleSpaceLayout("easy", this.easyMode);
        } else {
            this.levelDrill = new LevelDrill(drillNumber);
            this.easyMode = this.levelDrill.level == 1 && this.levelDrill.chapter == 1 && this.activity.deviceInfo.isTablet() && a.C0();
            this.rootView = this.inflateLayout(!this.easyMode ? R.layout.fragment_base_flexiblespace : recyclerLayout, this.easyMode ? 0 : theoryLayout,
                    container, ColorUtils.getLevelBackground(this.activity, this.levelDrill.level));
            StringBuilder layoutName = new StringBuilder("level");
            layoutName.append(this.levelDrill.level);
            this.setupFlexibleSpaceLayout(layoutName.toString(), this.easyMode);
        }

        if (this.easyMode) {
            this.recyclerView.setBackgroundColor(a.w0(this.activity, R.attr.App_Theory_ContentBackground));
        } else {
            this.observableScrollView.setBackgroundColor(a.w0(this.activity, R.attr.App_Theory_ContentBackground));
        }

        // In easyMode the whole list is built here, and the order matters because addSubtitle
        // creates the list that the next two calls append to. Otherwise the content is built in
        // onViewCreated and the scroll view starts at the top.
        if (this.easyMode) {
            int padding = this.activity.getResources().getDimensionPixelSize(R.dimen.theory_paddingLR);
            ViewGroup recycler = this.recyclerView;
            recycler.setPadding(padding, recycler.getPaddingTop(), padding, this.recyclerView.getPaddingBottom());
            this.addSubtitle();
            this.loadContent();
            this.addFinishButton();
        } else {
            this.setScrollPosition(0);
        }

        return this.rootView;
    }

    @Override
    public void onViewCreated() {
        // isAdded is checked before and after loadContent. The finish button is wired and
        // contentLayout is shown only while the fragment is still attached.
        if (this.isAdded()) {
            this.addSubtitle();
            this.contentLayout = (LinearLayout) this.rootView.findViewById(R.id.theory_content);
            this.loadContent();
            if (this.isAdded()) {
                this.addFinishButton();
                this.contentLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onNavigateUp() {
        // Returns to the list the drill came from: easy drills by chapter number, level drills by
        // level and chapter.
        super.onNavigateUp();
        Bundle bundle = new Bundle();
        EasyDrill drill = this.easyDrill;
        if (drill != null) {
            bundle.putInt("chapter", drill.number);
            this.activity.showFragment(EasyDrillsFragment.class, bundle, null);
        } else {
            bundle.putInt("level", this.levelDrill.level);
            bundle.putInt("chapter", this.levelDrill.chapter);
            this.activity.showFragment(DrillsFragment.class, bundle, null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The sound player is not stopped during a configuration change such as rotation, only on
        // other stops.
        if (!this.activity.isChangingConfigurations()) {
            SoundPlayer soundPlayer = this.helper.soundPlayer;
            if (soundPlayer != null) {
                soundPlayer.stop();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracker is resumed only in stage -2, the same stage in which advanceStep counts.
        if (this.helper.settings.stage == -2) {
            this.activity.progressTracker.resume();
        }

        this.helper.getTaskQueue();
    }

    /**
     * Splits a button line into a label and the data attribute and adds a play control for them.
     * For example, <button data="chord|3">Play</button> gives label Play and data chord|3. The
     * first data token picks interval, chord or scale, and numeric tokens follow it.
     */
    public void addPlayButton(String line) {
        final String label = line.replaceFirst("<button[^>]*>", "").replaceFirst("</button>", "").trim();
        final String data = line.replaceFirst(".*data=\"", "").replaceFirst("\".*", "").trim();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<Note> notes = new ArrayList<>();
                String source = data;
                boolean isScale = true;
                String[] parts;
                if (source == null) {
                    parts = null;
                } else {
                    int length = source.length();
                    if (length == 0) {
                        parts = n.a.a.b.a.b;
                    } else {
                        // Splits the data on '|', skipping empty tokens
                        ArrayList<String> tokens = new ArrayList<>();
                        char separator = "|".charAt(0);
                        int pos = 0;
                        boolean match = false;
                        int start = 0;
                        int sizePlus1 = 1;
                        // The empty token between doubled separators is dropped, so chord||3 gives
                        // chord and 3.
                        while (pos < length) {
                            if (source.charAt(pos) == separator) {
                                if (match) {
                                    if (sizePlus1++ == -1) {
                                        pos = length;
                                    }
                                    tokens.add(source.substring(start, pos));
                                    match = false;
                                }
                                start = ++pos;
                                continue;
                            }
                            pos++;
                            match = true;
                        }
                        if (match) {
                            tokens.add(source.substring(start, pos));
                        }
                        parts = tokens.toArray(n.a.a.b.a.b);
                    }
                }

                TheoryFragment fragment = TheoryFragment.this;
                View previousButton = fragment.lastButton;
                if (view == previousButton) {
                    // Pressing the same button again plays it from a different root note
                    Note note = fragment.currentState;
                    int name = note.name;
                    int accidental = note.accidental;
                    // Repeats until the name or accidental changes. A new octave alone does not
                    // count as a new root.
                    do {
                        TheoryFragment.randomizeState(TheoryFragment.this, TheoryFragment.this.currentState);
                        note = TheoryFragment.this.currentState;
                    } while (note.name == name && note.accidental == accidental);
                    TheoryFragment.advanceStep(TheoryFragment.this);
                } else {
                    // Only the very first press picks a root and counts a step. Switching to
                    // another button keeps the current root and does not call advanceStep.
                    if (previousButton == null) {
                        TheoryFragment.randomizeState(fragment, fragment.currentState);
                        TheoryFragment.advanceStep(TheoryFragment.this);
                    }
                    TheoryFragment.this.lastButton = view;
                }

                // The value 435 is passed to play unless an interval's fourth token is harmonic,
                // which sets it to 0.
                int delay = 435;
                if (parts[0].equals("interval")) {
                    int intervalNumber = Integer.parseInt(parts[1]);
                    int intervalQuality = Integer.parseInt(parts[2]);
                    // The number must be 0 to 17, the quality 0 to 4, and the pair must pass
                    // Interval.isValid, or the click throws IllegalArgumentException. The note
                    // list is then the root followed by the interval note.
                    if (intervalNumber < 0 || intervalNumber > 17 || intervalQuality < 0 || intervalQuality > 4
                            || !Interval.isValid(intervalNumber, intervalQuality)) {
                        throw new IllegalArgumentException();
                    }
                    notes.add(TheoryFragment.this.currentState);
                    notes.add(Interval.getNote(TheoryFragment.this.currentState, intervalNumber, intervalQuality));
                    if (parts.length >= 4 && parts[3].equals("harmonic")) {
                        delay = 0;
                    }
                    isScale = false;
                } else if (parts[0].equals("chord")) {
                    new Chord(Integer.parseInt(parts[1]), TheoryFragment.this.theoryData)
                            .addNotes(TheoryFragment.this.currentState, 0, 0, notes, null);
                    isScale = false;
                } else if (parts[0].equals("scale")) {
                    new Scale(Integer.parseInt(parts[1]), TheoryFragment.this.theoryData).addNotes(TheoryFragment.this.currentState, notes, true);
                } else {
                    isScale = false;
                }
                TaskQueue taskQueue = TheoryFragment.this.helper.getTaskQueue();
                taskQueue.play(notes, delay, isScale, taskQueue.style != 6 ? 150 : 250);
            }
        };
        // In easyMode the control becomes item type 3. Otherwise a theory_play_button view is
        // inflated and inserted.
        if (this.easyMode) {
            this.contentItems.add(new ContentItem(3, label, listener));
        } else {
            Button button = (Button) this.inflater.inflate(R.layout.theory_play_button, this.contentLayout, false);
            button.setText(label);
            button.setOnClickListener(listener);
            this.addContentView(button);
        }
    }

    /**
     * Trims the surrounding whitespace, wraps the text in one paragraph, and turns each run of two
     * or more line breaks into a paragraph break, while a single line break stays inside the
     * paragraph. For example, a, blank line, b becomes <p>a</p>, blank line, <p>b</p>. Empty text
     * still adds an empty <p></p> block, for example before a title on the first line. The result
     * is rendered and stored as item type 2 or as a theory_text view.
     */
    public void addTextBlock(StringBuilder text) {
        String html = new StringBuilder("<p>").append(text.toString().replaceFirst("^(\\s)+", "").replaceFirst("(\\s)+$", "")).append("</p>").toString().replaceAll("\r?\n(\r?\n)+", "</p>\n\n<p>");
        SpannableStringBuilder rendered = ColorUtils.getTextRenderer().render(html, true);
        if (this.easyMode) {
            this.contentItems.add(new ContentItem(2, rendered, null));
        } else {
            TextView textView = (JellyBeanSpanFixTextView) this.inflater.inflate(R.layout.theory_text, this.contentLayout, false);
            textView.setText(rendered);
            this.addContentView(textView);
        }
    }

    /**
     * Inserts at childCount minus 2, so new views land in reading order ahead of the layout's last
     * two children. The layout must already hold at least two children. Nothing is added once the
     * fragment is detached.
     */
    public void addContentView(View view) {
        if (this.isAdded()) {
            LinearLayout layout = this.contentLayout;
            layout.addView(view, layout.getChildCount() - 2);
        }
    }

    /**
     * Looks up a raw resource by name, for example theory_2_5 for level 2 chapter 5 or
     * theory_easy_3 for easy drill 3. An identifier of 0 means no such resource, and a No data
     * found paragraph is shown instead.
     */
    public final void loadContent() {
        int identifier;
        if (this.easyDrill != null) {
            StringBuilder resourceName = new StringBuilder("theory_easy_");
            resourceName.append(this.easyDrill.number);
            identifier = this.getResources().getIdentifier(resourceName.toString(), "raw", this.activity.getApplicationContext().getPackageName());
        } else {
            StringBuilder resourceName = new StringBuilder("theory_");
            resourceName.append(this.levelDrill.level);
            resourceName.append("_");
            resourceName.append(this.levelDrill.chapter);
            identifier = this.getResources().getIdentifier(resourceName.toString(), "raw", this.activity.getApplicationContext().getPackageName());
        }

        StringBuilder text = new StringBuilder();
        if (identifier != 0) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.getResources().openRawResource(identifier)));

            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // A title line or a button line first flushes the text gathered so far as one
                    // block. Other lines are gathered with a newline, and whatever remains is
                    // flushed after the loop.
                    if (line.startsWith("<title>")) {
                        this.addTextBlock(text);
                        text = new StringBuilder();
                        line = line.replace("<title>", "").replace("</title>", "");
                        if (this.easyMode) {
                            this.contentItems.add(new ContentItem(1, line, null));
                        } else {
                            TextView titleView = (TextView) this.inflater.inflate(R.layout.theory_title, this.contentLayout, false);
                            titleView.setText(line);
                            this.addContentView(titleView);
                        }
                    } else if (line.startsWith("<button")) {
                        this.addTextBlock(text);
                        text = new StringBuilder();
                        this.addPlayButton(line);
                    } else {
                        text.append(line);
                        text.append('\n');
                    }
                }
            } catch (IOException e) {
                a.a1(e);
                throw null;
            } finally {
                // The reader is closed whether reading finished or failed, and a close error is
                // only passed to a.a1.
                try {
                    reader.close();
                } catch (IOException e) {
                    a.a1(e);
                }
            }
        } else {
            text.append("<p>No data found.</p>");
        }

        this.addTextBlock(text);
        if (this.easyMode) {
            ContentAdapter adapter = new ContentAdapter(this.contentItems);
            this.recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Finishing leaves through onNavigateUp, the same path as the up action. In easyMode the
     * button is a type 4 item with no text appended at the end of the list, and otherwise the
     * listener goes on the finish view.
     */
    public void addFinishButton() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TheoryFragment.this.onNavigateUp();
            }
        };
        if (this.easyMode) {
            this.contentItems.add(new ContentItem(4, null, listener));
        } else {
            this.rootView.findViewById(R.id.finish).setOnClickListener(listener);
        }
    }
}
