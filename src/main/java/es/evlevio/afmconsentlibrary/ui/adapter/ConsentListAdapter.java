/*
 * Shows a list of user consents as RecyclerView rows, each with a title, a description and a
 * checkbox that is hidden when the consent is not checkable. Ticking the checkbox writes the new
 * answer and the current time into that consent and saves it through ConsentManager. Tapping the
 * row opens ConsentDetailActivity, passing the consent's detail when there is one.
 */
package es.evlevio.afmconsentlibrary.ui.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import es.evlevio.afmconsentlibrary.ConsentManager;
import es.evlevio.afmconsentlibrary.R;
import es.evlevio.afmconsentlibrary.bean.UserConsent;
import es.evlevio.afmconsentlibrary.ui.activity.ConsentDetailActivity;

import java.util.List;

public class ConsentListAdapter
  extends RecyclerView.Adapter<ConsentListAdapter.ViewHolder> {

  public static class ViewHolder extends RecyclerView.ViewHolder {
    public TextView mTitle;
    public TextView mDescription;
    public CheckBox mChecked;

    /**
     * Constructor ViewHolder
     */
    public ViewHolder(View view) {
      super(view);
      mTitle = view.findViewById(R.id.txtTitle);
      mDescription = view.findViewById(R.id.txtDescription);
      mChecked = view.findViewById(R.id.chkConsent);
    }
  }

  /**
   * Holds the caller's own list, not a copy, so later changes to that list only show after a
   * notify call.
   */
  private List<UserConsent> dataSet;

  public ConsentListAdapter(List<UserConsent> listData) {
    this.dataSet = listData;
    notifyDataSetChanged();
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());

    // Passing parent applies its layout params, while false leaves attaching the row to the
    // RecyclerView.
    View view = inflater.inflate(R.layout.activity_consent_item, parent, false);

    return new ViewHolder(view);
  }

  @Override
  public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
    final UserConsent consent = dataSet.get(position);
    holder.mTitle.setText(consent.getConsentInfo().getTitle().getString());
    holder.mDescription.setText(consent.getConsentInfo().getDescription().getString());
    // Boolean.TRUE.equals shows the box unchecked for anything but true, null included.
    holder.mChecked.setChecked(Boolean.TRUE.equals(consent.isConsent()));
    // INVISIBLE rather than GONE keeps the checkbox's space, so every row keeps the same layout.
    holder.mChecked.setVisibility(consent.getConsentInfo().isCheckable() ? View.VISIBLE : View.INVISIBLE);
    // Holders are recycled, so both listeners are set again on each bind to capture this row's
    // consent.
    holder.mChecked.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // When onClick runs, the CheckBox has already toggled, so isChecked gives the new answer.
        consent.setConsent(holder.mChecked.isChecked());
        consent.setAcceptTimestamp(System.currentTimeMillis());
        ConsentManager.getInstance().saveConsent(holder.mChecked.getContext(), consent);
      }
    });
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent(holder.itemView.getContext(), ConsentDetailActivity.class);
        // Without a detail, the activity gets no "ConsentDetail" extra.
        if (consent.getConsentInfo().getDetail() != null) {
          intent.putExtra("ConsentDetail", consent.getConsentInfo().getDetail());
        }
        holder.itemView.getContext().startActivity(intent);
      }
    });
  }

  @Override
  public int getItemCount() {
    return dataSet.size();
  }

}
