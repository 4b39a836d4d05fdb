package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MapLoader extends AsyncOperation {
	private final String mapName;
	private final String providerKey;
	/**
	 * Preferred zoom to prepare before loading map
	 */
	private final int zoomLevel;
	private final RouteEntry source;
	private final byte kind;
	private final long mapId;
	private String fileName=null;
	private String resultName;

	private boolean temporary;

	private final ActionListener listener3;

	/**
	 * Kind 2 selects the route protocol, any other value the tile protocol; only temporary maps
	 * skip registration.
	 */
	private MapLoader(String mapName,String providerKey,int preferredZoom,GeoCoordinate routeStart,byte kind,
			boolean temporary,String fileName,long mapId,ActionListener listener2) {
		this.mapName=mapName;
		this.providerKey=providerKey;
		this.zoomLevel=preferredZoom;
		this.source=routeStart!=null ? new RouteEntry(routeStart) : null;
		this.kind=kind;
		this.temporary=temporary;
		this.fileName=fileName;
		this.mapId=mapId;
		this.listener3=listener2;
	}

	public static final MapLoader createBackgroundMap() {
		return new MapLoader("BACKGROUND-MAP-SMALL","Polska-background",0,null,(byte)3,true,
				"nx.bgmap.0",0L,null);
	}

	/**
	 * Create tile map
	 * 
	 * @param mapName
	 * @param providerKey
	 * @param zoom
	 * @param listener2
	 * @return
	 */
	public static final MapLoader createTileMap(String mapName,String providerKey,int zoom,ActionListener listener2) {
		return new MapLoader(mapName,providerKey,zoom,null,(byte)3,false,null,0L,listener2);
	}

	/**
	 * Create route map
	 * 
	 * @param mapName
	 * @param routeStart
	 * @param mapId
	 * @param listener2
	 * @return
	 */
	public static final MapLoader createRouteMap(String mapName,GeoCoordinate routeStart,long mapId,ActionListener listener2) {
		return new MapLoader(mapName,null,0,routeStart,(byte)2,true,null,mapId,listener2);
	}

	protected boolean doRun() throws IOException, AppException2, ConfigException {
		try {
			SizeInfo sizeSpan=null;
			// send map download request
			byte request;
			DataOutputStream out=session.beginWrite();
			if(isRoute()) {
				RouteEntry routeStart=source;
				// Route requests send source, size span, map info and map id under code 98; tile
				// requests send only the name under code 9.
				out.writeShort(3);
				routeStart.writeTo(out,(short)3);
				sizeSpan=SpanBuckets.spanFor(mapId);
				sizeSpan.writeTo(out);
				writeMapInfo(out);
				out.writeLong(mapId);
				request=98;
			} else {
				out.writeUTF(mapName);
				request=9;
			}
			reportMessageCode(628);
			byte response=session.exchange(request);
			// The reply must be 99 for routes or 10 for tiles; anything else is read as an error.
			if(response!=getKindCode()) {
				ErrorHandler.readError(session,response);
				return false;
			}

			ServiceHub profileStore=AppController.getInstance().getProfileStore();
			MapList mapStore=profileStore.getRouteStore();

			// previous neighbour map file, removed when the new map is registered
			String neighFile=null;

			// get filenames
			if(fileName==null) {
				// A preset file name, as for the background map, skips name resolution and leaves
				// no neighbour file to remove.
				String[] names=resolveNames(mapStore);
				neighFile=names[0];
				fileName=names[1];
			}

			DataInputStream in=session.getInput();

			// prepare zoom level
			if(zoomLevel>0) {
				onItemSelected(zoomLevel);
			}

			// show processing map dialog
			if(isRoute()) {
				setTitle(mapName);
			} else {
				reportMessageCode(87);
			}

			// load map content
			if(!this.loadMap(profileStore,mapStore,fileName,in,sizeSpan))
				return false;

			// setup map info record
			if(!temporary) {
				// map is permanent store, register it
				registerMap(mapStore,fileName,neighFile,mapName,providerKey);

				// save map name in settings
				AppController.getInstance().getProfileStore().getSettings().putString("map.provider."+providerKey,resultName);
			}

			return true;
		} catch(WrappedIOException e) {
			ErrorHandler.throwWithCode(e,107);
		}
		return false;
	}

	/**
	 * Resolve map file name
	 * 
	 * @param mapStore
	 * @return
	 */
	private String[] resolveNames(MapList mapStore) {
		String neighFile=null;
		String fileName;
		if(isRoute()) {
			// Route maps
			String[] names=pickNeighborMapNames(mapStore);
			neighFile=names[0];
			fileName=names[1];
		} else {
			// Tile maps
			fileName=mapStore.findOrCreateKey(providerKey);
		}
		return new String[] {neighFile,fileName};
	}

	/**
	 * Load map content. Map file is always recreated from scratch
	 * 
	 * @param sessionHandler
	 * @param mapStore
	 * @param fileName
	 * @param in
	 * @param sizeSpan
	 * @return
	 * @throws IOException
	 * @throws AppException2
	 */
	private boolean loadMap(ServiceHub sessionHandler,MapList mapStore,String fileName,DataInputStream in,SizeInfo sizeSpan)
			throws IOException,AppException2 {
		try {
			String mapFile=sessionHandler.getSession().getSecondValue();
			MapOutputStream mapOut=new MapOutputStream(AppController.getInstance().getServices().openOutput(fileName),mapFile);
			ProgressInputStream mapIn=new ProgressInputStream(new TeeInputStream(in,mapOut),this);
			// From here mapIn owns the stream; clearing in makes the later closes do nothing.
			in=null; // to avoid closing in finally
			try {
				RouteParser mapParser=new RouteParser(sizeSpan);
				mapParser.parse(mapIn,listener3);
				resultName=mapParser.getName();
			} finally {
				StreamUtil.closeInputQuietly(mapIn);
			}
		} catch(AppException4 e) {
			// operation cancelled
			StreamUtil.closeInputQuietly(in);
			removeMap(fileName,mapStore);
		} catch(CodecException e) {
			throw new AppException2(201);
		} catch(OutOfMemoryError oom) {
			StreamUtil.closeInputQuietly(in);
			removeMap(fileName,mapStore);
			throw new AppException2(524);
		} catch(WrappedIOException e) {
			// close connection when exception handler is called
			StreamUtil.closeInputQuietly(in);
			removeMap(fileName,mapStore);
			throw e;
		} finally {
			StreamUtil.closeInputQuietly(in);
			// A cancelled load always removes the map file and returns false, even after a full
			// parse, since the return here overrides the normal result.
			if(stopped) {
				removeMap(fileName,mapStore);
				return false;
			}
		}
		return true;
	}

	/**
	 * Select neighbour map file names
	 *
	 * @return [0]=existing neighbour file name or null, [1]=file name to load the map into
	 */
	private static String[] pickNeighborMapNames(MapList mapStore) {
		// Two file names alternate: the one not in use gets the new map and the valid one becomes
		// the neighbour, e.g. a valid NEIGH.MAP leads to loading NEIGH.MAP.2.
		String adjacent="NEIGH.MAP";
		String neighbor=null;
		if(mapStore.isValid("NEIGH.MAP")) {
			adjacent="NEIGH.MAP.2";
			neighbor="NEIGH.MAP";
		}
		if(mapStore.isValid("NEIGH.MAP.2")) {
			adjacent="NEIGH.MAP";
			neighbor="NEIGH.MAP.2";
		}
		return new String[] {neighbor,adjacent};
	}

	/**
	 * Get response header kind
	 *
	 * @return
	 */
	private byte getKindCode() {
		if(isRoute())
			return 99;
		return 10;
	}

	/**
	 * Called after map was fully loaded to add it to map list
	 *
	 * @param mapStore
	 * @param fileName
	 * @param neighFile
	 * @param mapName
	 * @param providerKey
	 * @throws AppException2
	 */
	private void registerMap(MapList mapStore,String fileName,String neighFile,String mapName,String providerKey)
			throws AppException2 {
		try {
			// Names without _NO_GPS are added as GPS maps.
			boolean isGps=mapName.indexOf("_NO_GPS")==-1;
			if(isRoute()) {
				// Route maps
				if(neighFile!=null) {
					// The previous neighbour is removed only after the new map downloaded, so one
					// valid route map stays on disk meanwhile.
					mapStore.removeByKey(neighFile);
				}
				mapStore.add(mapName,fileName,isGps,0L);
			} else {
				// Tile maps
				// add under MapList file name
				mapStore.add(providerKey,fileName,isGps,0L);
			}
		} catch(Throwable e) {
			// Any failure, including errors, removes the new map before reporting code 109.
			removeMap(fileName,mapStore);
			throw new AppException2(109);
		}
	}

	/**
	 * Remove map file and record
	 * 
	 * @param fileName
	 * @param mapStore
	 */
	private void removeMap(String fileName,MapList mapStore) {
		try {
			mapStore.removeByKey(fileName);
		} catch(WrappedIOException e) {
			// ignore
		}
		// A map not yet in the list has only its file.
		AppController.getInstance().getServices().delete(fileName);
	}

	/**
	 * Get map file name
	 *
	 * @return
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Get map name
	 *
	 * @return
	 */
	public String getMapName() {
		return mapName;
	}

	/**
	 * Write map info
	 * 
	 * @param out
	 * @throws IOException
	 */
	public static void writeMapInfo(DataOutputStream out) throws IOException {
		// The route id array is sent as read from the store, and the showDeleted flag is always
		// false.
		StreamUtil.writeInt(out,31);
		ServiceHub profileStore=AppController.getInstance().getProfileStore();
		RouteGroups routeGroups=profileStore.getStatsStore();
		int[] ids;
		boolean showDeleted=false;
		StreamUtil.writeBoolean(out,showDeleted);
		Entry[] routeArr=routeGroups.getRecords();
		ids=new int[routeArr.length];
		for(int idx=0;idx<routeArr.length;idx++) {
			ids[idx]=routeArr[idx].getId();
		}
		StreamUtil.writeIntArray(ids,out);
		StreamUtil.writeString(out,"");
		String[] mapPrefixes=profileStore.getProfileStore().getFilters();
		StreamUtil.writeStringArray(mapPrefixes,out);
	}

	private boolean isRoute() {
		return kind==2;
	}

	/**
	 * Run the background map operation as task 87
	 *
	 * @return
	 */
	public static boolean checkAvailable() {
		MapLoader operation=MapLoader.createBackgroundMap();
		return BackgroundTask.runTaskByIdSimple(87,operation);
	}

	/**
	 * Source route entry
	 * 
	 * @return
	 */
	public RouteEntry getSource() {
		return source;
	}

	public long getMapId() {
		return mapId;
	}

}
