/*
 * Fills each city_item row with the city's name and a flag whose drawable is looked up by the name
 * held in city.country. A row tap reports the position and country to onItemClick. The holder is
 * an anonymous ViewHolder, so views are reached through synthetic properties on itemView.
 */
package com.garrivex.walkingman.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garrivex.walkingman.R
import com.garrivex.walkingman.application.City
import kotlinx.android.synthetic.main.city_item.view.*

class MyAdapter(
    private val context: Context,
    private val cities: List<City>,
    private val onItemClick: (position: Int, countryName: String) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.city_item, parent, false)) {}

    override fun getItemCount() = cities.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val city = cities[position]
        holder.itemView.cityItemTV.text = city.name
        holder.itemView.cityItemFlag.setImageResource(
            context.resources.getIdentifier(city.country, "drawable", context.packageName)
        )
        holder.itemView.setOnClickListener { onItemClick(position, city.country) }
    }
}
