/*
 * Binds each FilterStyle's thumbnail and title into a row and keeps one selected position, whose
 * row gets the selected background colour. A tap stores the holder's adapter position and asks
 * both the old and the new row to rebind, so only the new row is highlighted. It then passes that
 * position to the listener.
 */
package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalia.neurallib.NeuralActivity;

import creative.pic.fillartphotoeditor.R;

/**
 * The styles as a list of thumbnails with their titles; the tapped item is marked with the selected colour.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {

    public interface OnFilterSelectedListener {
        void onFilterSelected(int position);
    }

    private final NeuralActivity.FilterStyle[] filters;
    private final OnFilterSelectedListener listener;
    private final int normalColor, selectedColor;
    /**
     * -1 matches no row, so until the first tap every row is bound with normalColor.
     */
    private int selectedPosition = -1;

    public FilterAdapter(NeuralActivity.FilterStyle[] filters, OnFilterSelectedListener listener, int normalColor, int selectedColor) {
        this.filters = filters;
        this.listener = listener;
        this.normalColor = normalColor;
        this.selectedColor = selectedColor;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.thumb.setImageResource(filters[position].getDrawableRes());
        holder.title.setText(filters[position].getTitle());
        // Example: with selectedPosition 2, row 2 gets selectedColor and every other row gets
        // normalColor, including recycled views that once held row 2.
        holder.itemView.setBackgroundColor(position == selectedPosition ? selectedColor : normalColor);
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.filter_thumb);
            title = (TextView) itemView.findViewById(R.id.filter_title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The old position is kept so its row can be rebound in the normal colour once the
            // selection has moved.
            int previous = selectedPosition;
            selectedPosition = getAdapterPosition();
            notifyItemChanged(previous);
            notifyItemChanged(selectedPosition);
            // The listener is called after the rows are marked for rebinding, with the same
            // position that is now highlighted.
            listener.onFilterSelected(selectedPosition);
        }
    }
}
