/*
 * Shows the offices known to OfficeSettings as a list, each row with a name and a flag image.
 * Tapping a row stores that office as the current one, opens the main activity and finishes this
 * screen.
 */
package com.cylara.mobiaudit;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.NEWmobiAudit.R;
import com.cylara.mobiaudit.dao.Office;
import com.cylara.mobiaudit.model.OfficeSettings;

import java.util.ArrayList;

public class OfficeChooser extends ToolbarActivity {

   private ListView listView;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      setContentView(R.layout.offices_layout);
      getToolbar().setTitle(getString(R.string.app_name));
      getToolbar().setSubtitle(getLocalizedString("R.string.title_office_chooser"));

      this.listView = findViewById(android.R.id.list);

      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Reads the office from the adapter, so the row position maps straight to the
            // OfficeSettings list.
            Office selectedOffice = (Office) listView.getAdapter().getItem(position);

            OfficeSettings.getInstance().setOffice(selectedOffice);
            Intent myIntent = new Intent(OfficeChooser.this, ConfigurableApplication.mainActivityClass);
            startActivityForResult(myIntent, 8668);
            finish();
         }
      });

      listView.setDividerHeight(0);

      ArrayList<Office> offices = OfficeSettings.getInstance().getOffices();

      ArrayAdapter<Office> adapter = new ArrayAdapter<Office>(this, R.layout.office_list_item, R.id.name2, offices) {

         @Override
         public View getView(int position, View convertView, ViewGroup parent) {
             // A new row is inflated only when there is no recycled view. Passing it to
             // super.getView makes ArrayAdapter reuse it and also fill name2 with the office's
             // toString.
             if (convertView == null) {
                 convertView = LayoutInflater.from(getContext()).inflate(R.layout.office_list_item, parent, false);
             }

             TextView textViewName = convertView.findViewById(R.id.name);
             ImageView imageView = convertView.findViewById(R.id.image);

             Office currentItem = getItem(position);

             textViewName.setText(currentItem.getName());

             // The drawable name is "flag_" plus the office image name; getIdentifier returns 0
             // when no drawable has that name.
             String imageName = "flag_" + currentItem.getImage();
             int id = getContext().getResources().getIdentifier(imageName, "drawable", getPackageName());
             imageView.setImageResource(id);

             return super.getView(position, convertView, parent);
         }
     };

      this.listView.setAdapter(adapter);
   }
}
