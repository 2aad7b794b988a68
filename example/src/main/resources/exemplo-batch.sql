-- Tabelas dos jobs de exemplo (META-INF/batch/exemplo-jobs.xml)
create table Inventario (
	id int identity primary key,
	produto_id int not null,
	quantidade int not null,
	jobExecutionId bigint not null
);
create table Mensagem (
	id int identity primary key,
	texto varchar(255) not null,
	lida bit default 0 not null,
	jobExecutionId bigint
);
insert into Mensagem (texto) values ('Pedido 1 recebido');
insert into Mensagem (texto) values ('Pedido 2 recebido');
