/*
 * Gives leaderboard entries a display initial and an avatar color, and fills rank, name, score and
 * avatar views from an entry. Which of three modes an instance is in depends on its constructor.
 * Color mode backs assignAvatarColor through one lazily created shared instance. List mode exposes
 * copies of its list through getItems, and array mode uses acquire and release as a stack over a
 * fixed-size array. Each mode's methods cast storage to their own type, so calling them on another
 * mode fails.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalberio.completetrainerapps.api.data.LeaderboardEntry;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * storage and size change meaning with the constructor. They hold four colors and the last pick,
 * a list and 128, or an object array and its count.
 */
public class ObjectPool {

    public Object storage;

    public int size;

    /**
     * Volatile so the double-checked creation in assignAvatarColor publishes a fully constructed
     * pool to other threads.
     */
    public static volatile ObjectPool instance = null;

    public static final String[] hexColors = {

            "#b55559",
            "#f18870",
            "#77bd98",
            "#5e92a5"
    };
    /**
     * Each view is optional: a null rank, name or score view is skipped, and the avatar is drawn
     * only when both the image view and the initial view are given.
     */
    public static void bindLeaderboardEntry(LeaderboardEntry entry,
        TextView rankTextView, TextView userNameTextView, TextView scoreTextView, TextView initialTextView, ImageView avatarImageView) {
        if(rankTextView != null) {
            rankTextView.setText("" + entry.rank);
        }
        if(userNameTextView != null) {
            userNameTextView.setText(entry.userName);
        }
        if(scoreTextView != null) {
            // Formats with the grouping rules of the view's configured locale, so a score of 12345
            // shows as "12,345" under an English locale.
            scoreTextView.setText(NumberFormat.getNumberInstance(scoreTextView.getContext().getResources().getConfiguration().locale).format(entry.score));
        }
        if(avatarImageView == null || initialTextView == null)
            return;
        // With no avatar data, the entry's initial is shown over a solid block of its assigned
        // color.
        if(TextUtils.isEmpty(entry.userAvatar)) {
            initialTextView.setText(entry.initial);
            avatarImageView.setImageDrawable(new ColorDrawable(entry.color));
        }
        else {
            // Any exception while decoding the avatar falls back to the same initial-and-color
            // display used when there is no avatar.
            try {
                byte[] decodedImage = BytesUtils.decode(entry.userAvatar);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
                // Clears the initial so no letter is drawn over the picture.
                initialTextView.setText("");
                avatarImageView.setImageBitmap(bitmap);
            } catch (Exception e) {
                initialTextView.setText(entry.initial);
                avatarImageView.setImageDrawable(new ColorDrawable(entry.color));
            }
        }
    }

    /**
     * Sets the entry's initial and a random avatar color that differs from the last one picked.
     */
    public static void assignAvatarColor(LeaderboardEntry entry){
        String name = entry.userName;
        // Only the first character is taken and uppercased, so "alice" gives "A"; a null or empty
        // name gives an empty initial.
        entry.initial = TextUtils.isEmpty(name) ? "" : name.substring(0, 1).toUpperCase();
        if(instance == null) {
            synchronized (ObjectPool.class) {
                if (instance == null) {
                    instance = new ObjectPool(0, false);
                }
            }
        }
        ObjectPool pool = instance;
        // In color mode size holds the previously picked color, or -1 before the first pick.
        int previousColor = pool.size;
        int color;
        // Redraws from the four colors until the pick differs from the last one, so two entries
        // assigned one after another never share a color.
        do {
            color = ((int[]) pool.storage)[
                    ((Random) MultiTypeHolder.getInstance().primary).nextInt(4)];
        } while(color == previousColor);
        pool.size = color;
        entry.color = color;
    }

    public ObjectPool(int kind, boolean flag) {
        // Kind 4 selects list mode with size 128; any other kind selects color mode.
        switch (kind) {
            case 4:
                this.storage = new ArrayList<>();
                this.size = 128;
                return;
            default:
                this.size = -1;
                int[] cols = new int[4];
                this.storage = cols;
                for (int col = 0; col < 4; col++) {
                    cols[col] = Color.parseColor(hexColors[col]);
                }
                return;
        }
    }

    /**
     * Copies under the pool's lock and wraps the copy, so callers get a snapshot they cannot
     * modify.
     */
    public synchronized List getItems() {
        return Collections.unmodifiableList(new ArrayList<>((ArrayList) this.storage));
    }

    /**
     * Pops the most recently released object and clears its slot; returns null when the pool is
     * empty.
     */
    public Object acquire() {
        Object[] items = (Object[]) this.storage;
        int size = this.size;
        if (size > 0) {
            Object obj = items[--size];
            // Throws NullPointerException if the popped slot holds null.
            obj.getClass();
            items[size] = null;
            this.size--;
            return obj;
        }
        return null;
    }

    /**
     * Array mode: size starts at 0. A non-positive capacity is logged and then throws, because
     * throw null raises NullPointerException.
     */
    public ObjectPool(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            Logger2.fail("The max pool size must be > 0");
            throw null;
        } else {
            this.storage = new Object[maxPoolSize];
        }
    }

    public boolean release(Object obj) {
        Object[] items = (Object[]) this.storage;
        // A null object throws NullPointerException here, before the pool is changed.
        obj.getClass();
        int size = this.size;
        // Duplicates are found by identity, not equals. Release returns false for a duplicate and
        // also when the pool is full, for example a third object offered to a capacity-2 pool that
        // holds two.
        for (int i = 0; i < size; i++) {
            if (items[i] == obj) {
                Logger2.d("Already in the pool!");
                return false;
            }
        }
        int size2 = this.size;
        if (size2 < items.length) {
            items[size2] = obj;
            this.size = size2 + 1;
            return true;
        }
        return false;
    }

    public ObjectPool() {}
}
