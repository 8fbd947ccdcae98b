/*
 * Shows a partial-shadow popup listing four fixed labels that the user toggles on and off, then
 * reports the choice through EventBus. The constructor builds the label list, onCreate binds that
 * same list to the ListView through LabelChooseAdapter, and item clicks flip flags on it in place.
 * Cancel clears every flag and posts an empty string and an empty list. Commit collects the chosen
 * titles in list order and posts them twice: as one comma-joined string tagged "label_choose" and
 * as a list tagged "label_choose_list".
 */
package uni.dcloud.jwell.im.dialog;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;

import cn.wildfirechat.remote.ChatManager;

import com.blankj.utilcode.util.SPUtils;
import com.lxj.xpopup.impl.PartShadowPopupView;

import java.util.ArrayList;
import java.util.List;

import org.simple.eventbus.EventBus;

import uni.dcloud.jwell.im.R;
import uni.dcloud.jwell.im.adapter.LabelChooseAdapter;
import uni.dcloud.jwell.im.model.LabelChoose;

public class ClassDialog extends PartShadowPopupView implements View.OnClickListener  {
    private ListView listLabel;
    private Button btn_cancel;
    private Button btn_commit;
    private LabelChooseAdapter labelChooseAdapter;
    private List<LabelChoose> labelChooses = new ArrayList<>();
    /**
     * Read once when the dialog object is built, so this instance keeps one layout even if the
     * stored flag changes later.
     */
    private boolean isBlack = SPUtils.getInstance().getBoolean("is_black",false);

    public ClassDialog(@NonNull Context context) {
        super(context);
        // The same list object goes to the adapter in onCreate, so flags set here and by clicks
        // are exactly what the rows show.
        labelChooses.clear();
        labelChooses.add(new LabelChoose("认证卖家",false));
        labelChooses.add(new LabelChoose("仓储服务商",false));
        labelChooses.add(new LabelChoose("加工服务商",false));
        labelChooses.add(new LabelChoose("运输服务商",false));
    }


    @Override
    protected int getImplLayoutId() {
        if (isBlack){
            return R.layout.dialog_class_black;
        }else {
            return R.layout.dialog_class;
        }
    }


    @Override
    protected void onCreate() {
        super.onCreate();
        listLabel = findViewById(R.id.listLabel);
        btn_cancel = findViewById(R.id.btn_cancel);
        btn_commit = findViewById(R.id.btn_commit);
        btn_cancel.setOnClickListener(this);
        btn_commit.setOnClickListener(this);
        labelChooseAdapter = new LabelChooseAdapter(getContext(),R.layout.item_label_choose,labelChooses);
        listLabel.setAdapter(labelChooseAdapter);
        listLabel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the tapped row's flag; notifyDataSetChanged then makes the ListView redraw
                // with the new state.
                if (labelChooses.get(position).isChoose()){
                    labelChooses.get(position).setChoose(false);
                }else {
                    labelChooses.get(position).setChoose(true);
                }
                labelChooseAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_cancel){
            dialog.dismiss();
            // Resetting the flags means the next showing of this same dialog starts with nothing
            // chosen.
            for (LabelChoose chooses : labelChooses){
                chooses.setChoose(false);
            }
            labelChooseAdapter.notifyDataSetChanged();
            EventBus.getDefault().post("","label_choose");
            EventBus.getDefault().post(new ArrayList<>(),"label_choose_list");
        }else if (v.getId() == R.id.btn_commit){
            dialog.dismiss();
            StringBuilder stringBuilder = new StringBuilder();
            List<String > labels = new ArrayList<>();

            for (int i =0;i<labelChooses.size();i++){
                if (labelChooses.get(i).isChoose()){
                    labels.add(labelChooses.get(i).getTitle());
                }
            }

            // Puts a comma before every title except the first, so nothing trails. With rows 0 and
            // 2 chosen, labels holds two titles and the string is title0 + "," + title2. With
            // nothing chosen, both events carry empty values, as on cancel.
            for (int i =0;i<labels.size();i++){
                if (i == 0){
                    stringBuilder.append(labels.get(i));
                }else {
                    stringBuilder.append(",");
                    stringBuilder.append(labels.get(i));
                }
            }
            // The posts run on the main handler after the click handling returns. The Runnable
            // captures stringBuilder and labels, which stay unchanged after this point.
            ChatManager.Instance().getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(stringBuilder.toString(),"label_choose");
                    EventBus.getDefault().post(labels,"label_choose_list");
                }
            });

        }
    }
}
