package app.modules;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.MobiAudit;
import com.cylara.mobiaudit.MobiAuditApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyListModel;

import java.util.Arrays;

import api.MobiAuditApi;
import localization.Localizer;

/**
 * One level of the inbox drill-down: a list over SurveyListModel with pull to refresh and an empty
 * view. Its level is the position of its class in MobiAuditApplication.pluginClasses, -1 for the
 * project list.
 */
public abstract class SurveyListFragment extends Fragment implements View.OnClickListener {
    private ListBaseAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;

    public abstract String getTitle();

    public int getFragmentId() {
        return getFragmentIntId() + 10;
    }

    public int getFragmentIntId() {
        return Arrays.asList(MobiAuditApplication.pluginClasses).indexOf(getClass());
    }

    public void setAdapter(ListBaseAdapter adapter) {
        this.adapter = adapter;
    }

    public ListBaseAdapter getAdapter() {
        return adapter;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Binds the list, the empty view (shown by the list while it has no rows) and pull to refresh
     * of an inbox_layout view.
     */
    public void initViews(View view) {
        listView = view.findViewById(android.R.id.list);
        emptyView = view.findViewById(R.id.empty_view);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefresh.setRefreshing(false);
                ((MobiAudit) getActivity()).startManualSync();
            }
        });
        updateEmptyView();
    }

    public void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        emptyView.setText(Localizer.getInstance().getString("R.string.message_inbox_empty"));
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadIfEmpty();
    }

    public void reloadIfEmpty() {
        updateEmptyView();
    }

    public void selectSurvey(Survey survey) {
        StartSurveyDialog dialog = new StartSurveyDialog();
        dialog.setSurvey(survey);
        dialog.setController(this);
        dialog.show(getActivity().getSupportFragmentManager(), "START_SURVEY");
    }

    public void openSurvey(Survey survey, boolean practice) {
        openSurvey(survey, practice, null);
    }

    public void openSurvey(Survey survey, boolean practice, String param) {
        ((MobiAudit) getActivity()).openSurvey(survey, practice, param);
    }

    /**
     * The Accept and Submit buttons of a survey row; the row's survey is the view's tag. Submit
     * sends the completed survey, showing the row's progress meanwhile.
     */
    @Override
    public void onClick(View v) {
        final Survey survey = (Survey) v.getTag();
        final boolean submit = v.getId() == R.id.surveySubmit;
        if (submit) {
            survey.submitting = true;
            adapter.notifyDataSetChanged();
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return submit ? MobiAuditApi.sendSurveyCompleted(survey) : MobiAuditApi.acceptSurvey(survey);
            }

            @Override
            protected void onPostExecute(Boolean sent) {
                if (submit) {
                    survey.submitting = false;
                    adapter.notifyDataSetChanged();
                }
                if (sent && getActivity() != null) {
                    ((MobiAudit) getActivity()).startManualSync();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
