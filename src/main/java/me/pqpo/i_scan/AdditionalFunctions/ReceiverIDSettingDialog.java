/*
 * Shows a full-screen, non-cancelable list of contacts with checkbox icons, where the user toggles
 * which contacts are receivers. The dialog keeps the list it is given rather than a copy, so
 * toggling changes isSelected on the caller's ObjectReceiverInfo objects. Each toggle is written
 * to ReceiverTableDAO. After a successful write, the selected IDs are reread from the table and
 * stored in CommonData. The back image only dismisses, because changes are saved as they are made.
 */
package me.pqpo.i_scan.AdditionalFunctions;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import me.pqpo.i_scan.Conn.ReceiverID.ObjectReceiverInfo;
import me.pqpo.i_scan.DB.ReceiverDBItem;
import me.pqpo.i_scan.DB.ReceiverTableDAO;
import me.pqpo.i_scan.R;
import me.pqpo.i_scan.Util.CommonData;

public class ReceiverIDSettingDialog extends Dialog {
    private String TAG = "ChangePasswordDialog";

    private ImageView imgBack;

    private Context context;
    private ListView lvReceiver;
    private ArrayList<ObjectReceiverInfo> mReceiverInfoList;

    private ReceiverTableDAO receiverTableDAO;


    public ReceiverIDSettingDialog(Context context, ArrayList<ObjectReceiverInfo> receiverInfoList) {
        super(context, R.style.MyFullScreenDialog);
        setCancelable(false);
        setContentView(R.layout.set_receiver_dialog);

        this.context = context;
        // The list must be non-null, since getCount reads its size.
        this.mReceiverInfoList = receiverInfoList;

        findViews();

        // The DAO is created after findViews, but it is used only from item clicks, which come
        // after construction.
        receiverTableDAO = new ReceiverTableDAO(context);
    }


    private void findViews() {
        imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        lvReceiver = findViewById(R.id.lvReceiver);
        ReceiverAdapter adapter = new ReceiverAdapter();
        lvReceiver.setAdapter(adapter);

    }

    /**
     * Adapter over mReceiverInfoList whose item ID is simply the position.
     */
    class ReceiverAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mReceiverInfoList.size();
        }

        @Override
        public ObjectReceiverInfo getItem(int position) {
            return mReceiverInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ReceiverHolder holder;

            // Rows are recycled. A new row is inflated with its holder stored as the tag only when
            // convertView is null; otherwise the stored holder is reused.
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.set_receiver_row, null);
                holder = new ReceiverHolder(rowView);
                rowView.setTag(holder);
            } else {
                holder = (ReceiverHolder) rowView.getTag();
            }

            // Resetting to unchecked first matters because a recycled row may still show the
            // checked icon from another contact.
            holder.imgCheckbox.setImageResource(R.mipmap.icon_unchecked);
            if (getItem(position).isSelected())
                holder.imgCheckbox.setImageResource(R.mipmap.icon_checked);

            holder.tvReceiverName.setText(getItem(position).ContactName);

            // The listener is attached to the whole ListView, and its position parameter is the
            // clicked row, shadowing getView's. It flips the in-memory flag and icon, then writes
            // the new flag to the table by ContactID.
            lvReceiver.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ReceiverHolder holder = (ReceiverHolder) view.getTag();
                    ReceiverDBItem receiverDBItem;
                    if (getItem(position).isSelected()) {
                        getItem(position).setSelected(false);
                        holder.imgCheckbox.setImageResource(R.mipmap.icon_unchecked);

                        receiverDBItem = new ReceiverDBItem(getItem(position).ContactID, false);
                    } else {
                        getItem(position).setSelected(true);
                        holder.imgCheckbox.setImageResource(R.mipmap.icon_checked);

                        receiverDBItem = new ReceiverDBItem(getItem(position).ContactID, true);
                    }

                    // CommonData is refreshed only when update returns true.
                    boolean isUpdate = receiverTableDAO.update(receiverDBItem);
                    if (isUpdate) {
                        Toast.makeText(context, "資料庫更新成功", Toast.LENGTH_SHORT).show();
                        getReceiverList();
                    }
                }
            });

            return rowView;
        }

        /**
         * Rebuilds the selected IDs from the database rather than the in-memory flags, limited to
         * contacts in this dialog's list. For example, list A, B, C with B and C stored true gives
         * [B, C].
         */
        private void getReceiverList() {
            List<String> receiverList = new ArrayList<>();
            for (ObjectReceiverInfo info : mReceiverInfoList) {
                if (receiverTableDAO.getReceiverSetting(info.ContactID)) {
                    receiverList.add(info.ContactID);
                }
            }
            CommonData.getInstance().setmReceiverList(receiverList);
            Log.d(TAG, "==== mReceiverList ====: " + receiverList.size());
        }

        /**
         * Holds a row's name and checkbox views so recycled rows and clicks reach them through the
         * tag without another lookup.
         */
        class ReceiverHolder {
            TextView tvReceiverName;
            ImageView imgCheckbox;

            public ReceiverHolder(View itemView) {
                tvReceiverName = itemView.findViewById(R.id.tvReceiverName);
                imgCheckbox = itemView.findViewById(R.id.imgCheckbox);
            }
        }
    }
}
