package com.android.BuergerBus.navigation;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.Polyline;

public class MapMarkerManager {
    /**
     * Shared with the caller; holds the vehicle marker(s) managed by moveVehicleMarker and
     * removeMarker.
     */
    private List<Marker> activeMarkers;
    private MapView mapView;
    private Drawable markerIcon;
    private Drawable stopIcon;

    public MapMarkerManager(MapView mapView, List<Marker> activeMarkers, Drawable markerIcon, Drawable stopIcon){
        this.mapView = mapView;
        this.activeMarkers = activeMarkers;
        this.markerIcon = markerIcon;
        this.stopIcon = stopIcon;
    }

    /**
     * Erstellt einen Marker an der angegebenen Position, setzt die Karte auf eine bestimmte Zoomstufe
     * und zeigt ihn auf der Karte an.
     * @param position       Die Position des Markers
     * @param zoomFactor     Der Zoomfaktor
     */
    public void addMarker(GeoPoint position, double zoomFactor){
        Marker marker = new Marker(mapView);

        marker.setPosition(position);
        // 0.5/0.5 centres the icon on the position instead of hanging it from its bottom edge.
        marker.setAnchor(0.5f,0.5f);
        marker.setIcon(markerIcon);

        mapView.getOverlays().add(marker);
        // Every call re-zooms and re-centres on the new marker, so moveVehicleMarker also does
        // this on each move.
        mapView.getController().setZoom(zoomFactor);
        mapView.getController().setCenter(position);
        activeMarkers.add(marker);

        mapView.invalidate();
    }

    /**
     * Draws the destination stop icon at the coordinates separated from the String
     * @param destination The destination of the Users route
     */
    public void drawDestinationIcon(String destination) {
        // Expects two comma-separated numbers; fewer parts throw ArrayIndexOutOfBoundsException,
        // non-numeric text throws NumberFormatException.
        String[] part = destination.split(",");
        double lat = Double.parseDouble(part[0].trim());
        double lon = Double.parseDouble(part[1].trim());

        GeoPoint geoPoint = new GeoPoint(lon, lat);
        Marker marker = new Marker(mapView);
        marker.setPosition(geoPoint);
        marker.setAnchor(0.5f, 0.5f);
        marker.setIcon(stopIcon);
        // Not added to activeMarkers, so moveVehicleMarker and removeMarker leave it in place;
        // only removeAllMarkers takes it off.
        mapView.getOverlays().add(marker);

        mapView.invalidate();
    }

    /**
     * Entfernt einen Marker von der Karte. Der Marker wird an der angegebenen Position gesucht und daraufhin
     * von der Karte entfernt.
     * @param position  Die Position des Markers.
     */
    public void removeMarker(GeoPoint position){
        Marker markerToRemove = null;

        for(Marker marker : activeMarkers){
            GeoPoint pos = marker.getPosition();

            // Exact double comparison: only a marker placed with the identical coordinates
            // matches, and only the first match is removed.
            if(pos.getLatitude() == position.getLatitude() && pos.getLongitude() == position.getLongitude()){
                markerToRemove = marker;
                break;
            }
        }

        if(markerToRemove != null){
            mapView.getOverlays().remove(markerToRemove);
            activeMarkers.remove(markerToRemove);
            mapView.invalidate();
        }
    }

    /**
     * Entfernt alle Marker von der Karte.
     */
    public void removeAllMarkers(){
        List<Overlay> overlays = mapView.getOverlays();
        // Collected first and removed afterwards, because removing from overlays while iterating
        // it would throw ConcurrentModificationException.
        List<Overlay> markers = new ArrayList<>();

        for(Overlay overlay : overlays){
            if(overlay instanceof Marker){
                markers.add(overlay);
            }
        }

        // activeMarkers keeps its entries here; the next moveVehicleMarker clears them.
        overlays.removeAll(markers);
        mapView.invalidate();
    }

    /**
     * Erstellt eine Polyline anhand der übergebenen GeoPoint Liste in der angegebenen Farbe.
     * Die Polyline wird nicht der Karte hinzugefügt!
     * @param points    Die Liste mit den {@link GeoPoint}
     * @param color     Die Farbe der Linie
     *
     * @return          Die Linie
     */
    public Polyline createPolyline(List<GeoPoint> points, int color){
        Polyline linie = new Polyline();
        linie.setPoints(points);
        linie.setColor(color);
        linie.setWidth(10.0f);

        Paint paint = linie.getPaint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        return linie;
    }

    /**
     * Aendert die Position des Fahrzeug-Markers auf der Karte auf den Punkt an der angegebenen Stelle der Liste.
     * Ruft wiederum {@link #moveVehicleMarker(GeoPoint, double)} auf.
     */
    public void updateMarkerPosition(List<GeoPoint> points, int position, double zoomFactor){
        // position must lie between 0 and points.size() - 1, otherwise get throws
        // IndexOutOfBoundsException.
        GeoPoint stopPoint = points.get(position);
        moveVehicleMarker(stopPoint, zoomFactor);
    }

    /**
     * Bewegt den Fahrzeug-Marker in der Karte. Zunächst werden immer die aktuellen Marker von der Karte entfernt,
     * über die Liste {@link #activeMarkers}. Anschließend wird ein neuer Marker mit der entsprechenden Standard-Konfiguration
     * hinzugefügt und in die Karte eingetragen.
     * @param point       Die Position, an die sich der Marker bewegen soll
     * @param zoomFactor  Der Zoomfaktor
     */
    public void moveVehicleMarker(GeoPoint point, double zoomFactor){
        // Removed in a loop and cleared afterwards, since removing from activeMarkers inside this
        // loop would throw ConcurrentModificationException.
        for(Marker marker : activeMarkers){
            mapView.getOverlays().remove(marker);
        }
        activeMarkers.clear();

        addMarker(point, zoomFactor);
    }
}
