/*
 * Sets up the main screen and connects it to subscription state. It inflates the data-bound
 * layout, hooks the toolbar to the navigation controller, and builds a SubscriptionViewModel from
 * the repository held in SubscriptionManager's app container. Each value the view model's
 * subscription state emits is treated as a string resource id and shown in a snackbar. The view
 * model's lifecycle observer is attached to the activity. One menu item calls release on the view
 * model.
 */
package com.renvozo.toolcollection.videoeditor.subscription.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.NavGraph;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.snackbar.Snackbar;
import com.renvozo.toolcollection.videoeditor.subscription.R;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionManager;
import com.renvozo.toolcollection.videoeditor.subscription.SubscriptionRepository;

import app.subscription.binding.ToolbarFragmentBinding;
import video.subscription.viewmodel.SubscriptionViewModel;

public class MainActivity extends AppCompatActivity {

    private SubscriptionViewModel viewModel;
    private ToolbarFragmentBinding binding;

    /**
     * The id is resolved with getString, so it must name a string resource. The snackbar anchors
     * on binding.linearLayout, so this works only after onCreate has set binding.
     */
    private void showMessage(Integer id) {
        Snackbar.make(binding.linearLayout, getString(id), Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("MainActivity", "onCreate");
        binding = DataBindingUtil.setContentView(this, R.layout.activity_main);
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHostFragment.getNavController();
        NavGraph graph = navController.getGraph();
        // Built from the whole graph, so the graph's start destination counts as top level and the
        // toolbar shows no Up arrow there.
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(graph).build();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        NavigationUI.setupWithNavController(toolbar, navController, appBarConfiguration);

        // The return value is discarded. The call comes first so that getInstance has run with the
        // application before the static appContainer is read on the next line.
        SubscriptionManager.getInstance(getApplication());
        SubscriptionRepository repository = SubscriptionManager.appContainer.repository;
        SubscriptionViewModel.ViewModelFactory factory = new SubscriptionViewModel.ViewModelFactory(repository);
        // ViewModelProvider scoped to this activity gives back the same view model across
        // configuration changes, so the factory and repository are used only when none exists yet.
        viewModel = new ViewModelProvider(this, factory).get(SubscriptionViewModel.class);

        // Using the activity as lifecycle owner means messages are delivered only while it is at
        // least started and stop after it is destroyed.
        viewModel.getSubscriptionState().observe(this, integer -> {
            showMessage(integer);
        });

        // Registering with the activity lifecycle lets the view model's observer receive this
        // activity's lifecycle events.
        getLifecycle().addObserver(viewModel.getObserver());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only this item is handled here. Every other item falls through to the superclass, which
        // returns false for items it does not know.
        if (id == R.id.menu_consume_premium) {
            viewModel.release();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
