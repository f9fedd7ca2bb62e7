package `in`.fendelix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import `in`.fendelix.R
import `in`.fendelix.pojo.DocTypePojo

import java.util.ArrayList

/**
 * A row per document. A tap on its card goes to the hosting activity's onClick, with the
 * document's name as the card's tag keyed R.string.doc_type.
 */
class DocTypeAdapter(private val list: ArrayList<DocTypePojo>) : RecyclerView.Adapter<DocTypeAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvDocName: TextView = view.findViewById(R.id.tv_doc_name)
        val ivDocStatus: ImageView = view.findViewById(R.id.iv_doc_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_doc_type, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val doc = list[position]
        holder.tvDocName.text = doc.docName
        // The tick shows once a file is attached.
        holder.ivDocStatus.setImageResource(if (doc.doc != null) R.drawable.correct else 0)
        holder.itemView.setTag(R.string.doc_type, doc.docName)
        holder.itemView.setOnClickListener(holder.itemView.context as View.OnClickListener)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
