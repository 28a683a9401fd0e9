/*
 * Drives the site-list screens: handles commands from the list of sites and from a shared input
 * form held by main, and reads and writes sites through main's site provider. iPageIndex records
 * which input page is showing (add, edit or copy), so the OK command knows whether to reject a
 * duplicate name and which id to pass to WriteSite. Values move through the provider's temporary
 * site: SwitchPage fills the form fields from it, and OK fills it back from the fields before
 * writing. After every change ReloadList rebuilds the list from the provider's names and the list
 * page is shown again.
 */
package tw.com.talsavan;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public class SiteForm extends Form implements CommandListener {
    	     
       /**
        * Page ids held in iPageIndex; any value other than add, edit or copy shows the list.
        */
       private static final int SITELIST_PAGE_LIST =1;
	   private static final int SITELIST_PAGE_ADD =2;
	   private static final int SITELIST_PAGE_EDIT =3;
       private static final int SITELIST_PAGE_COPY =4;	   
	     
		private Main main =null;
		private int iPageIndex =SITELIST_PAGE_LIST;
		/**
		 * Id FindSite returned for the site being edited or copied; add and copy reset it to -1
		 * before WriteSite.
		 */
		private int iModifyID =-1;
	
	  public SiteForm(Main _main) {
	    	super("");	   
	    	main =_main;
	    	super.setTitle(main.GetResString("MenuSiteList"));		  
	  }	  
	  
	  public void Destroy(){  
		  main.getProviderSite().close();
		  main =null;		  	
		  // Form.deleteAll removes this form's own items and does not use main, so it can run
		  // after main is cleared.
		  deleteAll(); 
	 }
	  

	  public void commandAction(Command _cmd, Displayable _disp) {
			if(_cmd==main.cmdMainBack) {
				// Back closes the provider and returns to the viewer.
				main.getProviderSite().close();
  				main.switchDisplayable(null,main.getViewer());  				
  			}else if(_cmd ==main.cmdMainCancel || _cmd ==main.cmdMainNo){			
       			// Cancel, and No from the delete confirmation, drop the input and show the list
       			// again.
       			SwitchPage(SITELIST_PAGE_LIST);
       			
  			}else if((_cmd ==main.cmdMainSelect || _cmd ==List.SELECT_COMMAND) && main.getListSite().getSelectedIndex()>=0){
  	 				   		 				
   				// The implicit List.SELECT_COMMAND is handled like the Select command, but only
   				// while a row is selected.
   				System.out.println("Select Site = "+main.getListSite().getString(main.getListSite().getSelectedIndex()));		    			
   				// List rows and getSiteNames share indexes, because ReloadList appends one row per
   				// name in array order.
   				if(main.getProviderSite().FindSite(main.getProviderSite().getSiteNames()[main.getListSite().getSelectedIndex()])>=0)
   					main.getProviderSite().CopyTempToCurrent();
				main.getViewer().ChangeSite();
             	main.getViewer().reconnect(); 
              	main.getProviderSite().close();
               	main.switchDisplayable(null,main.getViewer());         	               	 
   				
  			}else if(_cmd ==main.cmdMainOK){
  				
  				int iResult =-1;
  				switch (iPageIndex){
  					 				
  					case SITELIST_PAGE_ADD:
  					case SITELIST_PAGE_COPY:						
						// Add and copy reject a name that already exists, then fall through into
						// the edit branch with iModifyID set to -1.
						if(main.getProviderSite().FindSite(main.tfldSiteName.getString())>=0){
							main.ShowError(main.GetResString("SiteListMsgDuplicatedSite"),0,null );        			  	               	  		   
							return;
						}
						iModifyID =-1;
  					case SITELIST_PAGE_EDIT :
  						// Channel and port must parse as integers, or the form stays open with an
  						// error. The channel is clamped to 1..16, so 0 becomes 1 and 20 becomes 16.
  						int iChannel;
  						try{
  							iChannel =Integer.parseInt(main.tfldChannel.getString());
  							// The port is parsed only to check it; it is parsed again when the
  							// temporary site is filled.
  							Integer.parseInt(main.tfldPort.getString().trim());
  						}catch(NumberFormatException e){
  							main.ShowError(main.GetResString("ViewerMsgNoInputData"),0,null );
  							return;
  						}
  						if(iChannel<1)
  							iChannel=1;
  						else if (iChannel >16) 
  							iChannel =16;
  						 								
  						// Radio index 1 of the fit-to-screen group means true.
  						main.getProviderSite().getTempSite().SetData(main.tfldSiteName.getString().trim() ,main.tfldHost.getString().trim(), Integer.parseInt(main.tfldPort.getString().trim()), main.tfldAccount.getString(), main.tfldPassword.getString(), main.chgpImageSize.getSelectedIndex(), iChannel, (main.chgpFitToScreen.getSelectedIndex()==1), main.chgpShortcut.getSelectedIndex());
  						iResult =main.getProviderSite().WriteSite(main.getProviderSite().getTempSite(),iModifyID);
 						// The follow-up shortcut update runs only when WriteSite returns a value
 						// above 0.
 						if(iResult >0)
  						 		main.getProviderSite().OverrideShortcutsToDefault(main.getProviderSite().getTempSite().iShortcut, iResult);
 						
  						// Refills the temporary site from the form after the write, so ReloadList
  						// selects the saved row by that site's name.
  						main.getProviderSite().getTempSite().SetData(main.tfldSiteName.getString().trim() ,main.tfldHost.getString().trim(), Integer.parseInt(main.tfldPort.getString().trim()), main.tfldAccount.getString(), main.tfldPassword.getString(), main.chgpImageSize.getSelectedIndex(), iChannel, (main.chgpFitToScreen.getSelectedIndex()==1), main.chgpShortcut.getSelectedIndex());
						ReloadList(-1);
						SwitchPage(SITELIST_PAGE_LIST);
									  				 
  				}

  			}else if(_cmd ==main.cmdMainYes){
  				// Yes comes from the delete confirmation; the list is rebuilt at the same index,
  				// which ReloadList moves to the last row if it falls past the end.
  				if(main.getProviderSite().DeleteSite(main.getProviderSite().getSiteNames()[main.listSite.getSelectedIndex()])){
   	  				ReloadList(main.getListSite().getSelectedIndex());
   	  				SwitchPage(SITELIST_PAGE_LIST);
  				}
  			}
              else if(_cmd ==main.cmdAdd){
            	  SwitchPage(SITELIST_PAGE_ADD);                	  
              }else if(_cmd ==main.cmdEdit && main.listSite.getSelectedIndex()>=0){
            	  // Opens the edit page only when FindSite finds the selected name.
            	  if((iModifyID =main.getProviderSite().FindSite(main.getProviderSite().getSiteNames()[main.listSite.getSelectedIndex()]))>=0)
            		  SwitchPage(SITELIST_PAGE_EDIT);
              }else if(_cmd ==main.cmdDelete && main.listSite.getSelectedIndex()>=0){
            	  main.ShowConfirm(main.GetResString("MsgConfirmDelete"),this);
            	              	  
              }else if(_cmd ==main.cmdCopy && main.getListSite().getSelectedIndex()>=0){
            	  // Copy tries the suffixes _1 to _99 in turn and uses the first unused one: with
            	  // "Home_1" taken, "Home" is copied as "Home_2"; if all are taken, nothing
            	  // happens.
            	  if((iModifyID =main.getProviderSite().FindSite(main.getProviderSite().getSiteNames()[main.getListSite().getSelectedIndex()]))<0) return;
            	  String s =main.getProviderSite().getTempSite().sSiteName;
            	  for (int i =1 ; i<100 ; i++){
            		String t =s+"_"+i;
            		if(main.getProviderSite().FindSite(t)>=0) continue;
            		// ReadSite must succeed before the temporary site is renamed and the copy page
            		// is shown.
            		if(main.getProviderSite().ReadSite(iModifyID)) { main.getProviderSite().getTempSite().sSiteName =t; SwitchPage(SITELIST_PAGE_COPY); return; }
              	  }
              }
	  }
				 
	private void SwitchPage(int _iPageIndex) {
		iPageIndex =_iPageIndex;
		
					switch(iPageIndex){
						case SITELIST_PAGE_ADD:
	    		           	// The add page resets every field: empty text, port 80, channel 1 and
	    		           	// the first choice in each group.
	    		           	main.getFormInput().setTitle(main.GetResString("SiteListTitleAddSiteData"));  	 		           	
			               	main.tfldSiteName.setString("");
			               	main.tfldHost.setString("");
			               	main.tfldPort.setString("80");
			               	main.tfldAccount.setString("");
			               	main.tfldPassword.setString("");
			               	main.chgpImageSize.setSelectedIndex(0,true);  			                   
			                main.tfldChannel.setString("1");
			                main.chgpFitToScreen.setSelectedIndex(0, true);
			               	main.chgpShortcut.setSelectedIndex(0, true);
			               	main.switchDisplayable(null, main.getFormInput()); 	   	
			               	break;
						case SITELIST_PAGE_EDIT :
	                    case SITELIST_PAGE_COPY :
	                    	if(iPageIndex==SITELIST_PAGE_COPY)
	                    		main.getFormInput().setTitle(main.GetResString("SiteListTitleCopySiteData"));
	                    	else
	                    		main.getFormInput().setTitle(main.GetResString("SiteListTitleEditSiteData"));
	                       	main.tfldSiteName.setString(main.getProviderSite().getTempSite().sSiteName);  
			               	main.tfldHost.setString(main.getProviderSite().getTempSite().sHost);
			               	main.tfldPort.setString(String.valueOf(main.getProviderSite().getTempSite().iPort));
			               	main.tfldAccount.setString(main.getProviderSite().getTempSite().sAccount);
			               	main.tfldPassword.setString(main.getProviderSite().getTempSite().sPassword);
			               	// Stored image size and shortcut are used directly as choice indexes,
			               	// so they must be valid indexes of those groups.
			               	main.chgpImageSize.setSelectedIndex(main.getProviderSite().getTempSite().iImageSize,true);  			                   
			                main.tfldChannel.setString(String.valueOf(main.getProviderSite().getTempSite().iChannel));
			                main.chgpFitToScreen.setSelectedIndex(((main.getProviderSite().getTempSite().bFitToScreen)?1:0), true);
			               	main.chgpShortcut.setSelectedIndex(main.getProviderSite().getTempSite().iShortcut, true);
	                    	main.switchDisplayable(null, main.getFormInput()); 	   	
			               	break;			                    
						default:
							// Covers the list page and any unknown index.
							main.switchDisplayable(null,main.getListSite());
					} 
			
	}

	public void ReloadList(int _iIndex){		
		// The name is read before LoadSiteName so the same site can be selected again after the
		// rebuild.
		String s =main.getProviderSite().getTempSite().sSiteName.trim();		
		main.getProviderSite().LoadSiteName();
		main.getListSite().deleteAll();
		
		// With no names, the list stays empty.
		if(main.getProviderSite().getSiteNames()==null) return;
		
		if (main.getProviderSite().getSiteNames().length >0){		
		  		for(int i=0 ;i<main.getProviderSite().getSiteNames().length ;i++){
		  			main.getListSite().append(getSiteString(i),null);
		  			// A row whose trimmed name equals the temporary site's name is selected, and
		  			// _iIndex is set to -1 so the fallback below is skipped.
		  			if (main.getProviderSite().getSiteNames()[i].trim().compareTo(s)==0){ main.getListSite().setSelectedIndex(i, true);  _iIndex =-1;}
		  		}
		  		
		  		if(_iIndex >=0){
		  			int i =main.getProviderSite().getSiteNames().length -1;
		  			// Clamps to the last row: deleting row 2 of 3 leaves 2 rows, so index 2
		  			// becomes 1.
		  			if(_iIndex>i) _iIndex =i;
		  			main.getListSite().setSelectedIndex(_iIndex, true);	
		  		}
		}
	}
	
	
	private String getSiteString(int iIndex){
		// A shortcut below 1 shows only the name; otherwise the localized label and number are
		// added, as in "Office , <label>: 3".
		int iShortcut =main.getProviderSite().getSiteShortcut(iIndex);
		if (iShortcut <1)
			return  main.getProviderSite().getSiteNames()[iIndex];
		else
			return  main.getProviderSite().getSiteNames()[iIndex]+" , "+main.GetResString("SiteListFldShortcut")+": "+iShortcut;
	}

}
