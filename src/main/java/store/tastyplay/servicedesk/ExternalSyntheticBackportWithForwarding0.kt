package store.tastyplay.servicedesk
