/*
 * A RecyclerView adapter that shows a fixed list of ten settings rows, each with a title and an
 * info line. onCreateViewHolder inflates one shared row layout. onBindViewHolder chooses each
 * row's content only from its position, reading current values from the AppTheme and AppSettings
 * singletons, the API user map, AppLog and the chosen folder. Holder sets the text colours once
 * when it is created, so the list order is defined by the switch cases, and these must stay in
 * step with getItemCount.
 */
package dev.garsator.music.Adapters;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.AppLog;
import dev.garsator.music.AppSettings;
import dev.garsator.music.AppTheme;
import dev.garsator.music.Helper;
import dev.garsator.music.R;

public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.Holder> {

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.settings_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        switch (position) {
            case 0:
                holder.title.setText(R.string.settings_color);
                int c = AppTheme.getInstance().colorPrimary();
                // Masking with 0xFFFFFF drops the alpha byte before formatting, so a colour of
                // 0xFF2196F3 is shown in bold as "#2196F3".
                holder.info.setText(Html.fromHtml("<b>" + String.format("#%06X", (0xFFFFFF & c)) + "</b>"));
                holder.info.setTextColor(AppTheme.getInstance().colorPrimary());
                break;
            case 1:
                holder.title.setText("Показ битрейта и размера");
                holder.info.setText(AppSettings.getInstance().showCover() ? "Да" : "Нет");
                break;
            case 2:
                holder.title.setText("Фон приложения");
                // Only background types 0, 1 and 2 set any info text here.
                switch (AppTheme.getInstance().getBgType()){
                    case 0:
                        holder.info.setText("Стандартный");
                        break;
                    case 1:
                        holder.info.setText("Прозрачный");
                        break;
                    case 2:
                        holder.info.setText("Картинка");
                        break;
                }
                break;
            case 3:
                holder.title.setText("Цвет текста");
                // The text colour is shown as a hex code only while an image background is active;
                // otherwise a fixed label is shown.
                if(AppTheme.isImageBg)
                    holder.info.setText(Html.fromHtml("<b>" + String.format("#%06X", (0xFFFFFF & AppTheme.getInstance().getTextColor())) + "</b>"));
                else
                    holder.info.setText("Черный");
                break;
            case 4:
                holder.title.setText("Выйти");
                // The current user is looked up by userId in the API users map, and the result is
                // null when that entry is absent.
                UserVK user = API.getInstance().users.get(API.getInstance().userId);
                if (user != null) {
                    holder.info.setText(user.first_name + " " + user.last_name);
                }else
                    holder.info.setText(Html.fromHtml("Вся загруженная музыка сохраняется"));
                break;
            case 5:
                holder.title.setText(Html.fromHtml("<b>Написать разработчику</b>"));
                holder.info.setText(Html.fromHtml("Предложения, пожелания, недочеты"));
                break;
            case 6:
                holder.title.setText("Оценить приложение");
                holder.info.setText("Поставить оценку");
                break;
            case 7:
                holder.title.setText(R.string.settings_openvk);
                holder.info.setText(R.string.in_vk);
                break;
            case 8:
                holder.title.setText("Отправить логи");
                if(AppLog.logsCount == 0)
                    holder.info.setText("У вас нету логов для отправки");
                else
                    holder.info.setText("Для отправки " + Helper.declOfNum(AppLog.logsCount, new String[]{"лог", "лога", "логов"}));
                break;
            case 9:
                holder.title.setText(R.string.settings_folder);
                String path = AppSettings.getInstance().getFolder();
                // A null folder path is shown as a bold no-access message instead of a path.
                if(path==null)
                    holder.info.setText(Html.fromHtml("<b>Нет доступа</b>"));
                else {
                    if(path.startsWith("content://"))
                        path = "<b>Телефон и папка:</b> " + path.replaceAll("content://com.android.externalstorage.documents/tree/primary", "");
                    // The path is rendered as HTML, so "/VKMusic" is wrapped in bold tags.
                    holder.info.setText(Html.fromHtml(path.replace("/VKMusic", "<b>/VKMusic</b>")));
                }
                break;
            default: break;
        }
    }

    @Override
    public int getItemCount() {
        // The count is fixed at ten to match positions 0 to 9 in onBindViewHolder.
        return 10;
    }

    class Holder extends RecyclerView.ViewHolder {
        TextView title; TextView info;

        public Holder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            // With an image background, both text views take the theme text colour; otherwise only
            // the info line gets a grey colour.
            if(AppTheme.isImageBg){
                title.setTextColor(AppTheme.getInstance().getTextColor());
                info.setTextColor(AppTheme.getInstance().getTextColor());
            }
            else
                info.setTextColor(Color.parseColor("#88898B"));
        }
    }
}
