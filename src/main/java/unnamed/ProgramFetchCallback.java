package unnamed;

import com.zalberio.completeeartrainer.CETActivity;
import com.zalberio.completeeartrainer.R;
import com.zalberio.completetrainerapps.App;
import com.zalberio.completetrainerapps.api.API;
import com.zalberio.completetrainerapps.api.data.CustomProgramSimpleUser;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * "Remove user" of a custom program: receives the program's user list, shows it as a multi-choice
 * dialog and, when the remove button is pressed, removes the checked users (EventStoreTask kind 2,
 * which then refreshes the leaderboard given as target, if any).
 */
public final class ProgramFetchCallback implements Callback<API.Envelope<List<CustomProgramSimpleUser>>>, ResultCallback6 {
    public final CustomProgramManager manager;
    public final String programId;
    public final TransportTarget target;
    public List<CustomProgramSimpleUser> users;

    public ProgramFetchCallback(CustomProgramManager manager, String programId, TransportTarget target) {
        this.manager = manager;
        this.programId = programId;
        this.target = target;
    }

    @Override
    public void onFailure(Call<API.Envelope<List<CustomProgramSimpleUser>>> call, Throwable t) {
        CETActivity activity = App.instance.currentActivity;
        if (activity == null) {
            return;
        }
        activity.hideProgressDialog();
        DialogHelper.showAlertDialog(activity, R.string.error_title, R.string.error_api_general, 0, null);
    }

    @Override
    public void onResponse(Call<API.Envelope<List<CustomProgramSimpleUser>>> call,
            Response<API.Envelope<List<CustomProgramSimpleUser>>> response) {
        CETActivity activity = App.instance.currentActivity;
        if (activity == null) {
            return;
        }
        activity.hideProgressDialog();
        // Success needs an HTTP success, a body and status 0; an empty list shows "no user found".
        if (!response.isSuccessful() || response.body() == null || response.body().status != 0) {
            DialogHelper.showAlertDialog(activity, R.string.error_title, R.string.error_api_general, 0, null);
            return;
        }
        List<CustomProgramSimpleUser> list = response.body().data;
        if (list == null || list.isEmpty()) {
            DialogHelper.showAlertDialog(activity, R.string.error_title, R.string.no_user_found, 0, null);
            return;
        }
        this.users = list;

        ArrayList<CharSequence> names = new ArrayList<>();
        for (CustomProgramSimpleUser user : list) {
            names.add(user.userName);
        }
        MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
        builder.setTitleResource(R.string.menu_remove_user);
        builder.setContentResource(R.string.remove_user_select);
        builder.setPositiveText(R.string.dialog_remove);
        builder.setNegativeText(R.string.dialog_cancel);
        builder.setItems(names);
        builder.selectedIndices = null;
        // Check boxes; the checked rows are read when the remove button is pressed
        builder.multiChoiceCallback = new HeaderClickListener(0, this);
        builder.positiveButton = this;
        new CustomDrillResult(builder).show();
    }

    /** Remove button: removes the checked users. */
    @Override
    public void onResult(CustomDrillResult dialog) {
        if (users == null || dialog.selectedIndicesList == null) {
            return;
        }
        Integer[] selected = ((List<Integer>) dialog.selectedIndicesList).toArray(new Integer[0]);
        new EventStoreTask(manager, users, programId, target).removeUsers(selected);
    }
}
