package com.ixnora.remote.parent;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Base of the app's screens. context is the activity itself and is set before the subclass's
 * onCreate goes on, so dialogs, toasts and StoredPrefs can be built on it.
 */
public abstract class AActivity extends Activity {

    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
    }

    protected abstract void findView();

    protected abstract void initView();

    /**
     * The view passed in is not looked up yet, so the view is found by its id and the activity,
     * which must be a View.OnClickListener, becomes its click listener.
     */
    protected void registerView(View view, int id) {
        view = findViewById(id);
        view.setOnClickListener((View.OnClickListener) this);
    }
}
