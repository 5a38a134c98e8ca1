/*
 * Imports a list of zone matrix elements into the database by resolving their zone and tariff
 * names to row ids and writing one matrix entry per zone pair. The context overload opens the zone
 * matrix, zone and tariff adapters, passes them to the adapter overload and closes them
 * afterwards. Callers that already hold open adapters can call the second overload directly. The
 * returned count includes only newly inserted entries and never updates.
 */
package com.android.BuergerBus.db;

import android.content.Context;

import com.android.BuergerBus.db.adapter.TariffDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneDbAdapter;
import com.android.BuergerBus.db.adapter.ZoneMatrixDbAdapter;
import com.android.BuergerBus.db.entity.ZoneInfo;
import com.android.BuergerBus.fileOperations.elements.ZoneMatrixElement;

import java.util.List;

public class ZoneMatrixCreator {
  public static int createZoneMatrix(
      List<ZoneMatrixElement> zoneMatrixElements, Context context,
      final boolean deleteBeforeImport, final boolean importBothDirections) {
	int importCounter = 0;
    ZoneMatrixDbAdapter zoneMatrixDbAdapter = new ZoneMatrixDbAdapter(context).open();
    ZoneDbAdapter zoneDbAdapter = new ZoneDbAdapter(context).open();
    TariffDbAdapter tariffDbAdapter = new TariffDbAdapter(context).open();
    importCounter = createZoneMatrix(zoneMatrixElements,
        zoneMatrixDbAdapter, zoneDbAdapter, tariffDbAdapter,
        deleteBeforeImport, importBothDirections);
	zoneMatrixDbAdapter.close();
	zoneDbAdapter.close();
	tariffDbAdapter.close();
	return importCounter;
  }
  
  public static int createZoneMatrix(
      List<ZoneMatrixElement> zoneMatrixElements, ZoneMatrixDbAdapter zoneMatrixDbAdapter,
      ZoneDbAdapter zoneDbAdapter, TariffDbAdapter tariffDbAdapter,
      final boolean deleteBeforeImport, final boolean importBothDirections) {
    int importCounter = 0;
	// Clears the matrix entries and the zones only; the tariff table is left as it is.
	if (deleteBeforeImport) {
	  zoneMatrixDbAdapter.deleteAll();
	  zoneDbAdapter.deleteAll();
	}
		
	for (ZoneMatrixElement zoneMatrixElement : zoneMatrixElements) {
      long zone1Id = zoneDbAdapter.getOrCreateZone(zoneMatrixElement.getZone1Name());
      long zone2Id = zoneDbAdapter.getOrCreateZone(zoneMatrixElement.getZone2Name());
      long tariffId = tariffDbAdapter.getOrCreateTariff(zoneMatrixElement.getTariffName());
      
      // update existing entry or create new one
      if (zoneMatrixDbAdapter.fetchZoneInfo(zone1Id, zone2Id) == ZoneInfo.empty()) {
        importCounter = createEntry(zoneMatrixDbAdapter, importCounter, zoneMatrixElement,
            zone1Id, zone2Id, tariffId);
      } else {
        updateEntry(zoneMatrixDbAdapter, zoneMatrixElement, zone1Id, zone2Id, tariffId);  
      }
      
      // create missing reverse direction, or update the forward entry again
      if (importBothDirections) {
        if (zoneMatrixDbAdapter.fetchZoneInfo(zone2Id, zone1Id) == ZoneInfo.empty()) {
          importCounter = createEntry(zoneMatrixDbAdapter, importCounter, zoneMatrixElement,
              zone2Id, zone1Id, tariffId);
        }
      } else {
        // Without both directions, the forward entry is written again with the same values. A
        // just-created entry therefore gets one extra update while the count stays at 1.
        updateEntry(zoneMatrixDbAdapter, zoneMatrixElement, zone1Id, zone2Id, tariffId);
      }
	}
	return importCounter;
  }

  /**
   * Update entry in data base between two zones.
   */
  private static void updateEntry(ZoneMatrixDbAdapter zoneMatrixDbAdapter,
      ZoneMatrixElement zoneMatrixElement, long zone1Id, long zone2Id, long tariffId) {
    zoneMatrixDbAdapter.updateZoneMatrixEntry(zone1Id, zone2Id,
        zoneMatrixElement.getDistance(), zoneMatrixElement.getPriority(),
        tariffId);
  }

  /**
   * Create entry in data base between two zones.
   */
  private static int createEntry(ZoneMatrixDbAdapter zoneMatrixDbAdapter,
      int importCounter, ZoneMatrixElement zoneMatrixElement, long zone1Id,
      long zone2Id, long tariffId){
    // A positive result from createZoneMatrixEntry raises the count by one; any other result
    // returns the counter unchanged.
    if (zoneMatrixDbAdapter.createZoneMatrixEntry(zone1Id,
          zone2Id, zoneMatrixElement.getDistance(),
          zoneMatrixElement.getPriority(), tariffId) > 0) {
      ++importCounter;
    }
    return importCounter;
  }
}
