/*
 * Keeps a stack of fragment tags for a single container view and swaps fragments in and out of it.
 * push detaches the visible fragment and adds the new one under its toString() tag. pop removes
 * the top fragment and reattaches the one beneath it. Only the tag stack and the container id
 * survive parceling, so bind must be called after construction or restoration and before any push
 * or pop.
 */
package net.belsalin.tut.toolbox;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.ListIterator;

import net.belsalin.tut.R;

public class PageManager implements Parcelable {

    public static String TAG = "PageManager";
    public static final Creator<PageManager> CREATOR = new Creator<PageManager>() {
        @Override
        public PageManager createFromParcel(Parcel in) {
            return new PageManager(in);
        }

        @Override
        public PageManager[] newArray(int size) {
            return new PageManager[size];
        }
    };
    /**
     * Tags in push order; the last element is the fragment currently attached in targetId.
     */
    private LinkedList<String> tagStack = new LinkedList<>();
    private FragmentManager fragmentManager;
    private Context context;
    private int targetId;
    /**
     * push refuses once the stack holds this many pages and shows a toast instead.
     */
    private static final int PAGE_LIMIT = 20;

    public PageManager(int targetId) {
        this.targetId = targetId;
    }

    private PageManager(Parcel src) {
        // Reads must match the order in writeToParcel: the tag list first, then the container id.
        tagStack = (LinkedList<String>) src.readSerializable();
        targetId = src.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(tagStack);
        dest.writeInt(targetId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void bind(Context context, FragmentManager fragmentManager) {
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    public int size() {
        return tagStack.size();
    }

    public void push(Fragment f) {
        if(f != null){
            push(f, false);
        }
    }
    /**
     * With singleInstance, every stacked fragment of the same class as f is removed from both the
     * stack and the manager before f is added. For example, pushing A3 onto [A1, B1, A2] leaves
     * [B1, A3].
     */
    public void push(Fragment f, boolean singleInstance) {
        if (f != null) {
            if (tagStack.size() == PAGE_LIMIT) {
                Toast.makeText(context, R.string.too_many_pages, Toast.LENGTH_LONG).show();
            } else {
                FragmentTransaction t = fragmentManager.beginTransaction();
                Fragment currentFragment = fragmentManager.findFragmentById(targetId);
                // Detaching rather than removing keeps the fragment in the manager, so pop can
                // attach it again later.
                if (currentFragment != null)
                    t.detach(currentFragment);
                if (singleInstance) {
                    ListIterator<String> iter = tagStack.listIterator();
                    while (iter.hasNext()) {
                        String tag = iter.next();
                        Fragment fragment = fragmentManager.findFragmentByTag(tag);
                        if (fragment != null && fragment.getClass().equals(f.getClass())) {
                            iter.remove();
                            t.remove(fragment);
                            Log.i(TAG, "fragment " + tag + " removed");
                        }
                    }
                }
                // pop later finds the fragment again by this tag.
                String newTag = f.toString();
                t.add(targetId, f, newTag);
                tagStack.add(newTag);
                t.commit();
                Log.i(TAG,"fragment "+newTag+" added");
            }
        }
    }


    public boolean pop() {
        return pop(null);
    }

    /**
     * Returns false only when the stack is empty. With one page left and an activity given, it
     * finishes the activity and leaves the stack unchanged; with no activity, the last page is
     * removed and the container is left empty.
     */
    public boolean pop(AppCompatActivity activityToFinish) {
        boolean ret = true;
        if (!tagStack.isEmpty()) {
            if (tagStack.size() == 1 && activityToFinish != null)
                activityToFinish.supportFinishAfterTransition();
            else {
                FragmentTransaction t = fragmentManager.beginTransaction();
                Fragment currentFragment = fragmentManager.findFragmentById(targetId);
                Log.i(TAG,"fragment "+currentFragment.getTag()+" removed");
                t.remove(currentFragment);
                // After this removal, the new last tag names the page below, which push detached
                // earlier.
                tagStack.removeLast();
                if (!tagStack.isEmpty()) {
                    String nextTag = tagStack.getLast();
                    Fragment nextFragment = fragmentManager.findFragmentByTag(nextTag);
                    // Reverses the detach done in push.
                    t.attach(nextFragment);
                    Log.i(TAG,"fragment "+nextTag+" revealed");
                }
                t.commit();
            }
        } else {
            ret = false;
        }
        return ret;
    }
}
