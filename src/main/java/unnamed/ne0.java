package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * AndroidX Fragment under the short lifecycle names the app's fragments override (kept from the
 * decompiled build): C onAttach, D onCreate, E onCreateView, F onDestroy, G onDestroyView,
 * H onDetach, J onPause, K onResume, L onSaveInstanceState, M onStart, N onStop, O onViewCreated.
 * Each real callback calls its short name, whose default calls the Fragment implementation, so an
 * override calling super.K() runs Fragment.onResume(). q holds the arguments (set before D) and Q
 * the view (set before O, cleared after G). Short query names: s()/resources() getResources,
 * x()/isAttached() isAdded.
 */
public class ne0 extends Fragment {
    public Bundle q;
    public View Q;

    public void C(Context context) { super.onAttach(context); }
    public void D(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }
    public View E(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    public void F() { super.onDestroy(); }
    public void G() { super.onDestroyView(); }
    public void H() { super.onDetach(); }
    public void J() { super.onPause(); }
    public void K() { super.onResume(); }
    public void L(Bundle outState) { super.onSaveInstanceState(outState); }
    public void M() { super.onStart(); }
    public void N() { super.onStop(); }
    public void O(View view, Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); }

    @Override
    public void onAttach(Context context) { C(context); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        q = getArguments();
        D(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return E(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroy() { F(); }

    @Override
    public void onDestroyView() {
        G();
        Q = null;
    }

    @Override
    public void onDetach() { H(); }

    @Override
    public void onPause() { J(); }

    @Override
    public void onResume() { K(); }

    @Override
    public void onSaveInstanceState(Bundle outState) { L(outState); }

    @Override
    public void onStart() { M(); }

    @Override
    public void onStop() { N(); }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Q = view;
        O(view, savedInstanceState);
    }

    public final Resources s() { return getResources(); }
    public final Resources resources() { return getResources(); }
    public final boolean x() { return isAdded(); }
    public final boolean isAttached() { return isAdded(); }
}
