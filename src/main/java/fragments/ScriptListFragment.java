package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.BaseApplication;
import com.cylara.mobiaudit.dao.Survey;
import com.cylara.mobiaudit.model.SurveyListModel;

import app.modules.SurveyAdapter;
import app.modules.SurveyListFragment;
import dialogs.DialogOwner;
import dialogs.FragmentHost;
import localization.Localizer;

/**
 * The survey instances (and templates) of the selected script; a click opens StartSurveyDialog.
 */
public class ScriptListFragment extends SurveyListFragment implements OnItemClickListener, FragmentHost, DialogOwner {

    @Override
    public String getTitle() {
        return SurveyListModel.getInstance().getScript() != null
                ? SurveyListModel.getInstance().getScript().getNameUnescaped()
                : Localizer.getInstance().getString("R.string.title_surveys");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BaseApplication.getInstance().applyPreferredLocale();
        setAdapter(new SurveyAdapter(this));
        View view = inflater.inflate(R.layout.inbox_layout, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getListView().setOnItemClickListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectSurvey((Survey) getAdapter().getItem(position));
    }
}
