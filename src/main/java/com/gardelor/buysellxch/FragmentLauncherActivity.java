package com.gardelor.buysellxch;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one fragment on its own screen: the extra "classname" names the Fragment class (a Class
 * or its name) and "arguments" is the Bundle it gets.
 */
public class FragmentLauncherActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_launcher);
        if (savedInstanceState == null) {
            Object classname = getIntent().getSerializableExtra("classname");
            String name = (classname instanceof Class) ? ((Class<?>) classname).getName() : String.valueOf(classname);
            Fragment fragment = Fragment.instantiate(this, name, getIntent().getBundleExtra("arguments"));
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started itself come back to it through super; those started through
        // getActivity() (1001 category chooser, 1002 payment modes) are passed on here.
        if ((requestCode >> 16) == 0) {
            passActivityResult(getSupportFragmentManager(), requestCode, resultCode, data);
        }
    }

    /**
     * Hands an activity result to every fragment shown, nested ones included.
     */
    public static void passActivityResult(FragmentManager fm, int requestCode, int resultCode, Intent data) {
        List<Fragment> fragments = fm.getFragments();
        if (fragments == null) return;
        for (Fragment fragment : new ArrayList<Fragment>(fragments)) {
            if (fragment != null && fragment.isAdded()) {
                fragment.onActivityResult(requestCode, resultCode, data);
                passActivityResult(fragment.getChildFragmentManager(), requestCode, resultCode, data);
            }
        }
    }
}
