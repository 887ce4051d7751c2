/*
 * Hosts the sticker template library, where a bottom row of six category tabs and a top row of
 * four collage tabs share one fragment container. A category tab clears the back stack, shows a
 * TemplateSelectFragment for category 0 to 5 and resets the picked position. When that fragment
 * reports a pick through OnTemplateSelected, the activity shows a MultiTemplateLayoutFragment
 * built from the current category, collage layout and position, or starts a download if the
 * template is not local and its status is 0. A collage tab changes the layout index and, once a
 * position has been picked, rebuilds the layout view.
 */
package com.calravio.pickit.stickit;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.commonui.PickitActivity;

public class StickitLibrary extends PickitActivity implements View.OnClickListener,TemplateSelectFragment.OnTemplateSelectedListener{

    TemplateSelectFragment selectFragment;
    MultiTemplateLayoutFragment layoutFragment;
    MultiTemplateLayoutFragment editFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickit_library);

        findViewById(R.id.button_stickit_library_collage0).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_collage1).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_collage2).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_collage3).setOnClickListener(this);

        findViewById(R.id.button_stickit_library_namecard).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_daily).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_baby).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_pets).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_event).setOnClickListener(this);
        findViewById(R.id.button_stickit_library_holiday).setOnClickListener(this);

        // Starts on category 0; only the first collage tab is marked, matching the default
        // currentTemplateLayoutIndex of 0.
        replaceFragmentWithNewTemplates(0);

        findViewById(R.id.button_stickit_library_collage0).setBackgroundResource(R.drawable.selected_tab_top_line);

    }

    /**
     * Category indices follow the bottom tabs in order, namecard 0 through holiday 5; the index
     * reaches TemplateSelectFragment under the key templates_index.
     */
    void replaceFragmentWithNewTemplates(int categoryIndex)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("templates_index",categoryIndex);
        selectFragment = new TemplateSelectFragment();
        selectFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        // Pops are queued rather than run at once, so the count stays the same through the loop
        // and one pop is queued per entry, dropping layout fragments pushed by OnTemplateSelected
        // before the category list replaces the container.
        for(int i = 0;i < fm.getBackStackEntryCount();i++)
            fm.popBackStack();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_sticker_fragment_container, selectFragment);
        transaction.commit();
        // The progress view is hidden once a fragment has been committed.
        findViewById(R.id.progress_stickit_library).setVisibility(View.GONE);

        // The category index is stored so that OnTemplateSelected looks up templates in the
        // category that is currently shown; a position picked in another category is dropped.
        currentTemplateIndex = categoryIndex;
        currentTemplatePosition = -1;

    }

    /**
     * Category whose templates are shown; OnTemplateSelected uses it to index
     * TemplateService.templates and passes it on to MultiTemplateLayoutFragment.
     */
    int currentTemplateIndex = 0;
    /**
     * Collage layout chosen by the top tabs, passed to MultiTemplateLayoutFragment as its layout
     * index into the static layouts list.
     */
    int currentTemplateLayoutIndex = 0;
    /**
     * A value of -1 means no template of the shown category has been picked yet. Collage tabs
     * only rebuild the layout once a template has been picked.
     */
    int currentTemplatePosition = -1;

    /**
     * Clears the selection line and restores white text on all six category tabs, so the caller
     * can then mark just the tapped one.
     */
    void resetBottomTab()
    {
        findViewById(R.id.button_stickit_library_namecard).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_daily).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_baby).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_pets).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_event).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_holiday).setBackgroundResource(0);

        ((TextView)findViewById(R.id.button_stickit_library_namecard)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.button_stickit_library_daily)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.button_stickit_library_baby)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.button_stickit_library_pets)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.button_stickit_library_event)).setTextColor(Color.WHITE);
        ((TextView)findViewById(R.id.button_stickit_library_holiday)).setTextColor(Color.WHITE);

    }

    /**
     * Collage tabs only change background; unlike the category tabs, their text colour is left
     * alone.
     */
    void resetTopTab()
    {
        findViewById(R.id.button_stickit_library_collage0).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_collage1).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_collage2).setBackgroundResource(0);
        findViewById(R.id.button_stickit_library_collage3).setBackgroundResource(0);
    }

    @Override
    public void onClick(View v) {

        // Category tabs are matched with if-else and collage tabs in a switch; each category
        // branch resets the row, marks the tapped tab with the selection line and the selected
        // text colour, then loads its category.
        int id = v.getId();

        if(id  == R.id.button_stickit_library_namecard)
        {
            resetBottomTab();
            findViewById(R.id.button_stickit_library_namecard).setBackgroundResource(R.drawable.selected_tab_top_line);
            ((TextView)findViewById(R.id.button_stickit_library_namecard)).setTextColor(0xFF585a5a);
            replaceFragmentWithNewTemplates(0);

        }else if(id == R.id.button_stickit_library_daily)
        {
            resetBottomTab();
            findViewById(R.id.button_stickit_library_daily).setBackgroundResource(R.drawable.selected_tab_top_line);
            ((TextView)findViewById(R.id.button_stickit_library_daily)).setTextColor(0xFF585a5a);
            replaceFragmentWithNewTemplates(1);

        }else if(id == R.id.button_stickit_library_baby)
        {
            resetBottomTab();
            findViewById(R.id.button_stickit_library_baby).setBackgroundResource(R.drawable.selected_tab_top_line);
            ((TextView)findViewById(R.id.button_stickit_library_baby)).setTextColor(0xFF585a5a);
            replaceFragmentWithNewTemplates(2);

        }else if(id == R.id.button_stickit_library_pets)
        {
            resetBottomTab();
            findViewById(R.id.button_stickit_library_pets).setBackgroundResource(R.drawable.selected_tab_top_line);
            ((TextView)findViewById(R.id.button_stickit_library_pets)).setTextColor(0xFF585a5a);
            replaceFragmentWithNewTemplates(3);

        }else if(id == R.id.button_stickit_library_event)
        {
            resetBottomTab();
            findViewById(R.id.button_stickit_library_event).setBackgroundResource(R.drawable.selected_tab_top_line);
            ((TextView)findViewById(R.id.button_stickit_library_event)).setTextColor(0xFF585a5a);
            replaceFragmentWithNewTemplates(4);

        }else if(id == R.id.button_stickit_library_holiday)
        {
            resetBottomTab();
            findViewById(R.id.button_stickit_library_holiday).setBackgroundResource(R.drawable.selected_tab_top_line);
            ((TextView)findViewById(R.id.button_stickit_library_holiday)).setTextColor(0xFF585a5a);
            replaceFragmentWithNewTemplates(5);

        } else
        {
            switch (id)
            {
                case R.id.button_stickit_library_collage0:
                    resetTopTab();
                    currentTemplateLayoutIndex = 0;
                    // Rebuilding with addToBackstack false swaps the layout view in place, so
                    // switching layouts adds no back-stack entries; before any pick, only the
                    // index and the highlight change.
                    if(currentTemplatePosition!=-1) {
                        OnTemplateSelected(currentTemplatePosition, false);
                    }
                    findViewById(R.id.button_stickit_library_collage0).setBackgroundResource(R.drawable.selected_tab_top_line);

                    break;

                case R.id.button_stickit_library_collage1:
                    resetTopTab();
                    currentTemplateLayoutIndex = 1;
                    if(currentTemplatePosition!=-1) {
                        OnTemplateSelected(currentTemplatePosition, false);
                    }
                    findViewById(R.id.button_stickit_library_collage1).setBackgroundResource(R.drawable.selected_tab_top_line);

                    break;

                case R.id.button_stickit_library_collage2:
                    resetTopTab();
                    currentTemplateLayoutIndex = 2;
                    if(currentTemplatePosition!=-1) {
                        OnTemplateSelected(currentTemplatePosition, false);
                    }
                    findViewById(R.id.button_stickit_library_collage2).setBackgroundResource(R.drawable.selected_tab_top_line);

                    break;

                case R.id.button_stickit_library_collage3:
                    resetTopTab();
                    currentTemplateLayoutIndex = 3;
                    if(currentTemplatePosition!=-1) {
                        OnTemplateSelected(currentTemplatePosition, false);
                    }
                    findViewById(R.id.button_stickit_library_collage3).setBackgroundResource(R.drawable.selected_tab_top_line);

                    break;

                default:
                    break;

            }
        }

    }

    /**
     * Called by TemplateSelectFragment with a position in the current category, and by the collage
     * tabs with the stored one.
     */
    @Override
    public void OnTemplateSelected(int position,boolean addToBackstack) {

        // Stored before the availability check, so a later collage tab tap retries the same
        // template even if it was not yet local.
        currentTemplatePosition = position;

        if(TemplateService.templates[currentTemplateIndex].templates.get(position).isAvailbleLocally){
        // The layout fragment receives layout, category and position as arguments; when
        // addToBackstack is true, Back returns to the fragment it replaces.
        layoutFragment = MultiTemplateLayoutFragment.newInstance(currentTemplateLayoutIndex,currentTemplateIndex,position);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_sticker_fragment_container, layoutFragment);
        if(addToBackstack)
            transaction.addToBackStack(null);
        transaction.commit();
        findViewById(R.id.progress_stickit_library).setVisibility(View.GONE);

        }else if(TemplateService.templates[currentTemplateIndex].templates.get(position).status == 0)
        {
            // A download starts only at status 0; a template that is neither local nor at status 0
            // is left as is, and nothing is shown.
            TemplateService.downloadTemplate(currentTemplateIndex,position);
        }
    }
}
