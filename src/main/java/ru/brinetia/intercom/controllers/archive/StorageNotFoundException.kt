package ru.brinetia.intercom.controllers.archive

import java.io.IOException

// CLASS внешнее хранилище не подключено
class StorageNotFoundException : IOException()
