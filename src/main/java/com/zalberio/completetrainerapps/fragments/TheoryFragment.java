/*
 * Shows the theory page of a drill: the drill number from the arguments selects a normal or an
 * easy drill, whose raw text resource is parsed line by line into titles, formatted paragraphs and
 * play buttons. Each piece goes either into a list of adapter items for a RecyclerView or into
 * views inserted into contentLayout, depending on useRecycler, which is fixed once in
 * onCreateView. In recycler mode everything is built inside onCreateView; otherwise
 * onContentReady, called from FragmentRevealTask, builds it and then wires the finish button.
 * advancePage counts pages to decide when chooseRandomSoundBank runs again.
 */
package com.zalberio.completetrainerapps.fragments;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalberio.completeeartrainer.R;
import com.zalberio.musictheory.IntervalCache;
import com.zalberio.musictheory.Note;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import unnamed.ActionClickListener;
import unnamed.AdapterItem;
import unnamed.AppHolder;
import unnamed.AppInfo;
import unnamed.AppUtils;
import unnamed.BackgroundThread;
import unnamed.ClickActionHandler;
import unnamed.DrillNumber;
import unnamed.EasyDrill;
import unnamed.ItemAdapter;
import unnamed.Logger2;
import unnamed.MiscUtils;
import unnamed.MultiTypeHolder;
import unnamed.NavigationManager;

public class TheoryFragment extends FlexibleSpaceFragment
{
    /**
     * Set for normal drills, while easyDrill is set for easy ones; after onCreateView gets past
     * the drill number check, exactly one of the two is non-null.
     */
    public DrillNumber drill;
    public EasyDrill easyDrill;
    public LinearLayout contentLayout;
    public View selectedView;
    public boolean useRecycler;
    /**
     * Filled in build order: a type 0 subtitle item first, then type 1 titles, type 2 text blocks
     * and type 3 play buttons as the resource dictates, and a type 4 finish item last.
     */
    public ArrayList<AdapterItem> recyclerItems;
    /**
     * Stays -1 until advancePage first runs with soundBank -2; after that it counts pages since
     * the last sound bank choice, starting at 1.
     */
    public int currentPage = -1;

    public final Note playNote = new Note();
    public final IntervalCache playInterval = new IntervalCache();

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(layoutInflater, container, savedInstanceState);

        //
        // Load the drill number
        //
        Bundle bundle = this.getArguments();
        // A null bundle leaves drillNumber at 0, which takes the early exit below, so every later
        // use of bundle in this method sees a non-null bundle.
        int drillNumber = 0;
        if(bundle != null)
            drillNumber = bundle.getInt("drillNumber");

        //
        // Report an error and go back if no drill number
        // was passed to the fragment
        //
        if(drillNumber == 0)
        {
            IllegalStateException e = new IllegalStateException("drillNumber must be passed to the fragment.");
            MiscUtils.recordException(e);
            // The fragment gets no view when null is returned; navigation moves back one step
            // instead of showing an empty page.
            NavigationManager.getInstance().goBackOne(uuid);
            return null;
        }

        MiscUtils.setCustomKeyInt(drillNumber, "lastTheoryDrillNumber");

        int mainContentLayoutId = R.layout.fragment_base_flexiblespace;

        //
        // See if we need to load an easy drill or a normal one
        //
        if(bundle.getBoolean("isAnEasyDrill", false))
        {
            easyDrill = new EasyDrill(drillNumber);

            // We can use the recycler view if this is Chapter 1
            useRecycler = easyDrill.chapter == 1 && activity.setupHelper.isEasyMode() && AppUtils.isBlacklistedDevice();

            // Besides chapter 1, easy mode and AppUtils.isBlacklistedDevice() must both hold; the
            // recycler layout is then inflated with 0 in place of the inner theory layout.
            if(useRecycler)
                mainContentLayoutId = R.layout.fragment_base_flexiblespace_recycler;

            fragmentView =
                inflateFragment(
                    mainContentLayoutId,
                    useRecycler ? 0 : R.layout.fragment_theory,
                    container,
                    MultiTypeHolder.getEasyChapterColor(easyDrill.chapter, activity)
                );
        }
        else
        {
            drill = new DrillNumber(drillNumber);

            // We can use the recycler view if this is Chapter 1, Level 1
            useRecycler = drill.chapter == 1 && drill.level == 1 && activity.setupHelper.isEasyMode() && AppUtils.isBlacklistedDevice();

            if(useRecycler)
                mainContentLayoutId = R.layout.fragment_base_flexiblespace_recycler;

            fragmentView =
                inflateFragment(
                    mainContentLayoutId,
                    useRecycler ? 0 : R.layout.fragment_theory,
                    container,
                    MultiTypeHolder.getActionBarLevelColor(drill.chapter, activity)
                );
        }

        initViews(useRecycler);

        if (useRecycler)
            recyclerView.setBackgroundColor(AppUtils.resolveThemeData(R.attr.App_Theory_ContentBackground, activity));
        else
            scrollView.setBackgroundColor(AppUtils.resolveThemeData(R.attr.App_Theory_ContentBackground, activity));

        if(useRecycler) {
            // Only the left and right padding are replaced; the top and bottom padding keep their
            // current values.
            int sidePadding = activity.getResources().getDimensionPixelSize(R.dimen.theory_paddingLR);
            recyclerView.setPadding(sidePadding, recyclerView.getPaddingTop(), sidePadding, recyclerView.getPaddingBottom());
            AppHolder.applyInsets(recyclerView, "RecyclerView", true, false, true, true);

            // showSubtitle creates recyclerItems, so it must run before loadContent and
            // setupFinishButton add to that list; this order also puts the finish item last.
            showSubtitle();

            loadContent();

            setupFinishButton();
        }
        else
            showContent(0);

        return fragmentView;
    }    

    /**
     * A pause caused by a configuration change, such as rotation, keeps the audio playing; only a
     * real pause fades the sessions out.
     */
    @Override
    public final void onPause()
    {
        super.onPause();

        //
        // Fade out the audio when the fragment is paused
        //
        if(!activity.isChangingConfigurations() && app.audioSession != null)
            app.audioSession.fadeOutSessions();
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        // The same soundBank value -2 is what makes advancePage pick sound banks again as pages go
        // by.
        if(app.appInfo.soundBank == -2)
            new BackgroundThread(2).start();

        app.startAudioPlayback();
    }

    /**
     * Falls back to the app-wide key when no arguments were captured, gives "easy" for every easy
     * drill, and returns null for a drill number that fails validation.
     */
    @Override
    public final String getPageKey()
    {
        String pageKey = "completeeartrainer";

        //
        // Do we have any arguments?
        //
        Bundle b = this.createdArguments;
        if(b != null)
        {
            if (b.getBoolean("isAnEasyDrill", false))
                pageKey = "easy";
            else
            {
                //
                // Get the drill number
                //
                int drillNumber = b.getInt("drillNumber");

                // For drill 213, chapter is 2 and exercise is 3, with level taken from
                // DrillNumber.getTens; a valid number yields "level2", so every drill in a chapter
                // shares one key.
                int chapter = drillNumber / 100;
                int level = DrillNumber.getTens(drillNumber);
                int exercise = drillNumber % 100 % 10;
                boolean isValidDrillNumber = DrillNumber.isValidDrill(chapter, level, exercise);

                if (isValidDrillNumber)
                    pageKey = "level" + String.valueOf(chapter);
                else
                {
                    Logger2.logError(drillNumber + " is not a valid drill number");
                    pageKey = null;
                }
            }
        }
        return pageKey;
    }

    /**
     * For the line <button data="C4">Play</button>, the first pair of replacements strips both
     * tags to leave "Play", and the second pair cuts everything up to data=" and from the next
     * quote onward, leaving "C4".
     */
    public final void addPlayButton(String tag)
    {
        // Get the text
        String n1 = tag.replaceFirst("<button[^>]*>", "");
        String n2 = n1.replaceFirst("</button>", "");
        final String text = n2.trim();

        // Get the value
        String c1 = tag.replaceFirst(".*data=\"", "");
        String c2 = c1.replaceFirst("\".*", "");
        final String value = c2.trim();

        // One listener carries the data value with action code 5 and serves either the adapter
        // item or the inflated button.
        ClickActionHandler clickListener = new ClickActionHandler(
            5,
            this,
            value
        );

        if(useRecycler)
            recyclerItems.add(new AdapterItem(3, text, clickListener));
        else {
            Button button = (Button) layoutInflater.inflate(R.layout.theory_play_button, contentLayout, false);
            button.setText(text);
            button.setOnClickListener(clickListener);
            addToContent(button);
        }
    }

    /**
     * Example: "a\n\nb\n" is trimmed to "a\n\nb", wrapped to "<p>a</p>", and the blank-line run
     * becomes a paragraph break, giving "<p>a</p>\n\n<p>b</p>" before formatting.
     */
    public final void flushTextBlock(StringBuilder textBlock)
    {
        String p = textBlock.toString();
        // Remove all heading whitespace
        String r1 = p.replaceFirst("^(\\s)+", "");
        // Remove all trailing whitespace
        String r2 = r1.replaceFirst("(\\s)+$", "");
        // Wrap it in a paragraph
        String r3 = "<p>" + r2 + "</p>";
        // Replace \r\n\r\n ... with close paragraph + paragraph markup
        String r4 = r3.replaceAll("\r?\n(\r?\n)+", "</p>\n\n<p>");

        SpannableStringBuilder s = MultiTypeHolder.getInstance().formatMarkup(r4, true);

        if(useRecycler)
            recyclerItems.add(new AdapterItem(2, s, null));
        else {
            TextView view = (TextView) layoutInflater.inflate(R.layout.theory_text, contentLayout, false);
            view.setText(s);
            addToContent(view);
        }
    }

    /**
     * The last two children always stay at the bottom. The layout must already hold at least two
     * children, or the index goes negative. Views are added only when isAdded() holds.
     */
    public final void addToContent(View view)
    {
        // Insert before the last two children of the layout
        if (isAdded())
            contentLayout.addView(view, contentLayout.getChildCount() - 2);
    }

    /*
     * Pick a new random note to play
     */
    public final void randomizeNote(Note note)
    {
        // Set the note, alteration and octave
        // (octave 3 or 4)
        note.setNote(this.random.nextInt(7) + 1);
        // Note values run 1 to 7 and alterations -1, 0 or 1, so 21 combinations are equally likely
        // before the four below are folded to the natural, which makes those naturals twice as
        // likely.
        note.setAlteration(this.random.nextInt(3) - 1);
        note.setOctave(this.random.nextInt(2) + 3);

        // Avoid B#, E#, Cb and Fb: use the natural note instead
        if((note.getNote() == 7 && note.getAlteration() == 1) ||
           (note.getNote() == 3 && note.getAlteration() == 1) ||
           (note.getNote() == 1 && note.getAlteration() == -1) ||
           (note.getNote() == 4 && note.getAlteration() == -1))
            note.setAlteration(0);
    }

    /**
     * Reads theory_easy_<chapter> or theory_<chapter>_<level> from the raw resources, trimming
     * each line; a <title> line or a <button line closes the pending text block, and any other
     * line is appended with a newline. In view mode contentLayout must already be set, and in
     * recycler mode recyclerItems must already exist.
     */
    public final void loadContent()
    {
        StringBuilder theoryText = null;

        int resourceId = 0;
        if(easyDrill != null)
            resourceId = MultiTypeHolder.getResourceIdByName("theory_easy_" + easyDrill.chapter, "raw");
        else
            resourceId = MultiTypeHolder.getResourceIdByName("theory_" + drill.chapter + "_" + drill.level, "raw");

        //
        // Load the raw data
        //
        if(resourceId != 0)
        {
            theoryText = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(resourceId)));

            try {
                String line = reader.readLine();
                while(line != null)
                {
                    line = line.trim();

                    if(line.startsWith("<title>"))
                    {
                        flushTextBlock(theoryText);
                        theoryText = new StringBuilder();

                        line = line.replace("<title>", "");
                        line = line.replace("</title>", "");

                        if(useRecycler)
                            recyclerItems.add(new AdapterItem(1, line, null));
                        else {
                            TextView view = (TextView) layoutInflater.inflate(R.layout.theory_title, contentLayout, false);
                            view.setText(line);
                            addToContent(view);
                        }
                    }
                    else if(line.startsWith("<button"))
                    {
                        // A block holding only a single newline, as left by one blank line between
                        // two buttons, is dropped instead of becoming an empty paragraph.
                        if(theoryText.length() > 0 && !theoryText.toString().equals("\n"))
                            flushTextBlock(theoryText);
                        theoryText = new StringBuilder();

                        addPlayButton(line);
                    }
                    else
                        theoryText.append(line).append('\n');

                    line = reader.readLine();
                }
            } catch (IOException e) {
                // A read error stops the method before the final flush and, in recycler mode,
                // before the adapter is set; the finally block still closes the reader.
                MiscUtils.logNavigationState();
                MiscUtils.recordException(e);
                return;
            } finally {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        else
        {
            // A resource id of 0 means no matching resource, so a placeholder paragraph is shown
            // instead.
            theoryText = new StringBuilder();
            theoryText.append("<p>No data found.</p>");
        }

        // Flushes whatever text followed the last title or button line.
        flushTextBlock(theoryText);

        if(useRecycler)
        {
            // setupFinishButton adds its item to recyclerItems only after this adapter has been
            // created.
            ItemAdapter adapter = new ItemAdapter(recyclerItems, 1);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Action code 17 is attached either as the final recycler item or to the finish view of the
     * inflated layout.
     */
    public final void setupFinishButton() {
        ActionClickListener clickListener =
                new ActionClickListener(
                        17,
                        this
                );
        if(useRecycler)
            recyclerItems.add(new AdapterItem(4, null, clickListener));
        else
            fragmentView.findViewById(R.id.finish).setOnClickListener(clickListener);
    }

    @Override
    public final String getSubtitle()
    {
        return getResources().getString(R.string.title_theory);
    }

    @Override
    public final String getTitle()
    {
        // Normal drills show their level number and easy drills their chapter number, both through
        // the chapter_number format string.
        return String.format(
            getResources().getString(R.string.chapter_number),
            String.valueOf(drill != null ? drill.level : easyDrill.chapter)
        );
    }

    @Override
    public final boolean isRefreshEnabled()
    {
        return false;
    }

    @Override
    public final boolean isMenuItemVisible(int menuItem){
        // Refresh is always hidden for theory pages; every other item follows the activity's rule.
        if (menuItem == R.id.menu_refresh) {
            return false;
        }
        return activity.isMenuItemVisible(menuItem);
    }

    @Override
    public final void onContentReady()
    {
        // The fragment may have been detached in the meantime
        if(!isAdded())
            return;

        showSubtitle();

        // contentLayout has to be set before loadContent, since addToContent inserts into it; the
        // second isAdded() check skips wiring the finish button and revealing the layout if
        // loading left the fragment detached.
        contentLayout = (LinearLayout)fragmentView.findViewById(R.id.main_content_layout);

        loadContent();

        if(!isAdded())
            return;

        setupFinishButton();

        contentLayout.setVisibility(View.VISIBLE);
    }

    public final void showSubtitle()
    {
        //
        // Set the subtitle
        //
        String subtitle = getResources().getString(R.string.theory_text);

        // Remove the last period from the text, if there is one
        String cleaned = subtitle;
        // The string must not be empty, because its last character is read.
        if(subtitle.charAt(subtitle.length() -1) == '.')
            cleaned = subtitle.substring(0, subtitle.length() -1);
        
        // Balance the text over three lines in easy mode, two otherwise
        int numberOfLines = activity.setupHelper.isEasyMode() ? 3 : 2;
        SpannableStringBuilder subtitleWithBalancedLines = new SpannableStringBuilder(cleaned);
        AppUtils.balanceLines(
            subtitleWithBalancedLines,
            numberOfLines
        );

        if(useRecycler) {
            // A fresh list replaces any earlier items, so in recycler mode this call has to come
            // first when the content is built.
            recyclerItems = new ArrayList<>();
            recyclerItems.add(new AdapterItem(0, subtitleWithBalancedLines.toString(), null));
        } else {
            TextView subtitleTextView = (TextView) fragmentView.findViewById(R.id.theory_content_subtitle);
            subtitleTextView.setText(subtitleWithBalancedLines.toString());
        }
    }

    /**
     * With randomSoundBankFrequency 3, the first call picks a bank and sets the page to 1, the
     * next two calls raise it to 2 and 3, and the fourth call picks again and resets it to 1, so a
     * new bank comes every three pages. A frequency of -1 keeps the first choice.
     */
    public final void advancePage()
    {
        AppInfo appInfo = app.appInfo;

        if(appInfo.soundBank == -2)
            if(currentPage == -1)
            {
                activity.receiverManager.chooseRandomSoundBank();
                currentPage = 1;
            }
            else if(appInfo.randomSoundBankFrequency != -1)
            {
                if(currentPage >= appInfo.randomSoundBankFrequency)
                {
                    activity.receiverManager.chooseRandomSoundBank();
                    currentPage = 1;
                }
                else
                    currentPage++;
            }
    }
}
